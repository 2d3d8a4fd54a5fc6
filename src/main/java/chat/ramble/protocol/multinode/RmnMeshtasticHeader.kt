/*
 * Carries Meshtastic header fields and converts them to and from the tagged field encoding. write
 * emits fields 1 to 9 through an RmnWriter. read rebuilds an instance with an RmnReader, starting
 * from the defaults so that absent fields stay zero, false or RmnSignature.NONE. Unknown tags are
 * skipped.
 */
package chat.ramble.protocol.multinode

/**
 * Meshtastic routing/header fields: hop counts, relay and next hop, channel hash, flags and
 * signature kind.
 */
data class RmnMeshtasticHeader(
    val hopLimit: Int = 0,
    val hopStart: Int = 0,
    val relayNode: Int = 0,
    val nextHop: Int = 0,
    val channelHash: Int = 0,
    val wantAck: Boolean = false,
    val viaMqtt: Boolean = false,
    val pkiEncrypted: Boolean = false,
    val signature: RmnSignature = RmnSignature.NONE,
) {
    internal fun write(w: RmnWriter) {
        w.uint(1, hopLimit)
        w.uint(2, hopStart)
        w.uint(3, relayNode)
        w.uint(4, nextHop)
        w.uint(5, channelHash)
        w.bool(6, wantAck)
        w.bool(7, viaMqtt)
        w.bool(8, pkiEncrypted)
        // The signature is stored as its wire number, and read maps it back through
        // RmnSignature.of.
        w.uint(9, signature.wire)
    }
    companion object {
        fun read(b: ByteArray): RmnMeshtasticHeader {
            var m = RmnMeshtasticHeader()
            RmnReader(b).let { r ->
                while (true) {
                    // Any negative tag ends the message
                    val tag = r.next()
                    if (tag < 0) break
                    // If a tag appears twice, copy overwrites the earlier value, so the last
                    // occurrence wins.
                    when (tag) {
                        1 -> m = m.copy(hopLimit = r.int())
                        2 -> m = m.copy(hopStart = r.int())
                        3 -> m = m.copy(relayNode = r.int())
                        4 -> m = m.copy(nextHop = r.int())
                        5 -> m = m.copy(channelHash = r.int())
                        6 -> m = m.copy(wantAck = r.bool())
                        7 -> m = m.copy(viaMqtt = r.bool())
                        8 -> m = m.copy(pkiEncrypted = r.bool())
                        9 -> m = m.copy(signature = RmnSignature.of(r.int()))
                        else -> r.skip()
                    }
                }
            }
            return m
        }
    }
}
