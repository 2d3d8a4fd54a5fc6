/*
 * Opens incoming GRP_TXT payloads against the current channel list and wraps outgoing payloads in
 * firmware-shaped frames. The list is replaced as a whole through a volatile field, so open
 * iterates whichever list it read when its loop started.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.protocol.LiveChannel

/** Cache of accepted channels for incoming GRP_TXT routing. */
internal class MeshCoreLiveChannels {
    @Volatile
    var channels: List<LiveChannel> = emptyList()

    /** Opens an encrypted GRP_TXT envelope for a current channel, if any matches. */
    fun open(payload: ByteArray): Pair<LiveChannel, ByteArray>? {
        if (payload.isEmpty()) {
            return null
        }
        for (channel in channels) {
            // Only 16-byte secrets are tried, and the hash-byte check skips other channels
            // cheaply. The first channel whose MAC verifies wins.
            if (channel.secret.size != KEY_SIZE) continue
            if (MeshCoreGroupCipher.channelHashByte(channel.secret) != payload[0]) continue
            val plaintext =
                MeshCoreGroupCipher.decryptGroupPayload(channel.secret, payload)
                    ?: continue
            var end = plaintext.size
            // Strips trailing zero padding but stops at the 5-byte timestamp and type header. For
            // example, 11 real bytes padded to 16 come back as 11.
            while (end > PLAIN_HEADER && plaintext[end - 1] == 0.toByte()) end--
            return channel to plaintext.copyOf(end)
        }
        return null
    }

    /** Firmware-shaped GRP_TXT bytes. TRANSPORT_FLOOD carries the transport code, FLOOD none. */
    fun rawGroupText(
        payload: ByteArray,
        transportCode: Int?,
        pathHashMode: Int,
    ): ByteArray {
        var header = 5 shl 2
        // Payload type 5 sits in bits 2..5, giving 0x14 with a transport code and 0x15 without.
        header = header or (if (transportCode != null) ROUTE_TYPE_TRANSPORT_FLOOD else ROUTE_TYPE_FLOOD)
        val out = ArrayList<Byte>(payload.size + 6)
        out.add(header.toByte())
        if (transportCode != null) {
            // The first transport code is written little-endian and the second code as zero, so
            // 0x1234 gives 34 12 00 00.
            out.add((transportCode and 0xFF).toByte())
            out.add((transportCode ushr 8).toByte())
            out.add(0)
            out.add(0)
        }
        // path_len: hash-size mode in bits 6..7, no hops.
        out.add((pathHashMode.coerceIn(0, 2) shl 6).toByte())
        return out.toByteArray() + payload
    }

    companion object {
        /** One dialect rule: opening keys and desired key alike are one AES block. */
        internal const val KEY_SIZE = 16
        private const val ROUTE_TYPE_TRANSPORT_FLOOD = 0x00
        private const val ROUTE_TYPE_FLOOD = 0x01
        private const val PLAIN_HEADER = 5
    }
}
