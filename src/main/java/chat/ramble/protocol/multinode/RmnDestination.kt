/*
 * Encodes and decodes a transmit destination as a protobuf-style oneof. write emits the single
 * field, numbered 1 to 5, that matches the variant, and read walks a byte array back into a
 * variant. AppChannel nests its own message of four subfields.
 */
package chat.ramble.protocol.multinode

/** A transmit destination. */
sealed class RmnDestination {
    /** A channel, addressed by index. */
    data class Channel(val index: Int) : RmnDestination()

    /** A DM to a contact known by node number. */
    data class NodeNum(val nodeNum: Long) : RmnDestination()

    /** A DM to a contact known by public key. */
    data class PublicKey(val key: ByteArray) : RmnDestination()

    /** Network-wide broadcast. */
    data object Broadcast : RmnDestination()

    /** A private app channel addressed by its [secret]. */
    class AppChannel(
        val name: String,
        val secret: ByteArray,
        val positionPrecisionBits: Int? = null,
        val plaintext: Boolean = false,
    ) : RmnDestination()

    internal fun write(w: RmnWriter) {
        when (this) {
            is Channel -> w.optUint(1, index.toLong())
            is NodeNum -> w.optUint(2, nodeNum)
            is PublicKey -> w.bytesAlways(3, key)
            // Broadcast has no payload, so it is marked by writing the value 1 on field 4.
            Broadcast -> w.optUint(4, 1L)
            is AppChannel -> w.message(5) {
                string(1, name)
                bytesAlways(2, secret)
                optUint(3, positionPrecisionBits?.toLong())
                bool(4, plaintext)
            }
        }
    }

    companion object {
        /** Decodes a destination; an unset oneof defaults to [Broadcast]. */
        fun read(b: ByteArray): RmnDestination {
            val r = RmnReader(b)
            // Starts as Broadcast, so empty input or input with only unknown fields yields
            // Broadcast.
            var d: RmnDestination = Broadcast
            while (true) {
                val f = r.next(); if (f < 0) break
                // Each recognized field replaces d, so the last one wins: fields 1 then 4 give
                // Broadcast.
                d = when (f) {
                    1 -> Channel(r.int())
                    2 -> NodeNum(r.uint32())
                    3 -> PublicKey(r.bytes())
                    4 -> { r.bool(); Broadcast }
                    5 -> {
                        val n = r.bytes(); val a = RmnReader(n)
                        // Subfields missing from the nested message keep these values, so an empty
                        // field 5 decodes to an AppChannel with an empty name and secret.
                        var name = ""; var secret = ByteArray(0); var prec: Int? = null; var pt = false
                        while (true) { val f2 = a.next(); if (f2 < 0) break
                            when (f2) { 1 -> name = a.string(); 2 -> secret = a.bytes(); 3 -> prec = a.int(); 4 -> pt = a.bool(); else -> a.skip() } }
                        AppChannel(name, secret, prec, pt)
                    }
                    else -> { r.skip(); d }
                }
            }
            return d
        }
    }
}
