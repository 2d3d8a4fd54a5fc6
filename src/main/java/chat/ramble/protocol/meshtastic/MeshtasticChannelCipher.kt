/*
 * Handles channel encryption. expandKey turns a psk into an AES key, and channelHash folds the
 * channel name and that key into one byte value. ctr encrypts and decrypts in AES counter mode
 * with a counter built from packet id and sender. looksLikeData checks whether bytes parse as a
 * protobuf message with a small field 1.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.protocol.meshcore.Aes128

object MeshtasticChannelCipher {

    // key used when the channel psk is a single non-zero index byte
    private val DEFAULT_PSK = byteArrayOf(
        0xd4.toByte(), 0xf1.toByte(), 0xbb.toByte(), 0x3a, 0x20, 0x29, 0x07, 0x59,
        0xf0.toByte(), 0xbc.toByte(), 0xff.toByte(), 0xab.toByte(), 0xcf.toByte(), 0x4e, 0x69, 0x01,
    )

    // expand a meshtastic psk to its aes key (16 or 32 bytes), empty when unencrypted, null when too long.
    fun expandKey(psk: ByteArray): ByteArray? = when {
        psk.size > 32 -> null
        psk.isEmpty() -> ByteArray(0)               // pskless channel: no encryption
        // Example: index 1 returns an unchanged copy of DEFAULT_PSK, and index 3 adds 2 to its
        // last byte, wrapping within the byte.
        psk.size == 1 -> {
            val index = psk[0].toInt() and 0xff
            if (index == 0) ByteArray(0)
            else DEFAULT_PSK.copyOf().also { k ->
                // offset the last byte of the default key by index - 1
                k[15] = (k[15] + (index - 1)).toByte()
            }
        }
        psk.size <= 16 -> psk.copyOf(16)
        else -> psk.copyOf(32)
    }

    // xor of the channel name bytes and the expanded key bytes
    fun channelHash(name: String, psk: ByteArray): Int? {
        // Returns null only when expandKey rejects the psk; the result always lies in 0..255.
        // Example: name "A" with an empty psk gives 0x41.
        val key = expandKey(psk) ?: return null
        var h = 0
        for (b in name.encodeToByteArray()) h = h xor (b.toInt() and 0xff)
        for (b in key) h = h xor (b.toInt() and 0xff)
        return h
    }

    // aes-ctr: counter = packetId (8 bytes LE) || fromNode (4 bytes LE) || block counter (4 bytes BE).
    fun ctr(key: ByteArray, fromNode: Long, packetId: Long, data: ByteArray): ByteArray {
        // The same call encrypts and decrypts; an empty key passes data through as a copy.
        if (key.isEmpty()) return data.copyOf()
        val counter = ByteArray(16)
        // Only the low 32 bits of packetId are used, so counter bytes 4..7 stay zero.
        for (i in 0..7) counter[i] = ((packetId and 0xffffffffL) ushr (8 * i)).toByte()
        for (i in 0..3) counter[8 + i] = ((fromNode and 0xffffffffL) ushr (8 * i)).toByte()
        // bytes 12..15 start at 0; increment big-endian

        val out = ByteArray(data.size)
        var offset = 0
        while (offset < data.size) {
            val keyStream = Aes128.encryptEcb(key, counter)
            val n = minOf(16, data.size - offset)
            for (i in 0 until n) out[offset + i] = (data[offset + i].toInt() xor keyStream[i].toInt()).toByte()
            offset += n
            // The increment never carries past byte 12. Example: after 256 blocks, byte 15 wraps
            // to 0 and byte 14 becomes 1.
            for (i in 15 downTo 12) {
                counter[i] = (counter[i] + 1).toByte()
                if (counter[i].toInt() != 0) break
            }
        }
        return out
    }

    // heuristic: b parses as protobuf fields 1..15 with a varint field 1 (portnum) in 1..1023
    fun looksLikeData(b: ByteArray): Boolean {
        var pos = 0

        fun varint(): Long? {
            var result = 0L
            var shift = 0
            while (pos < b.size && shift < 64) {
                val byte = b[pos++].toLong()
                result = result or ((byte and 0x7fL) shl shift)
                if ((byte and 0x80L) == 0L) return result
                shift += 7
            }
            return null
        }

        var portnum = 0L
        do {
            // Ending exactly between fields succeeds only if field 1 held 1..1023, so empty input
            // fails. Example: bytes 08 01 give tag 8 (field 1, varint) with value 1, which returns
            // true.
            if (pos >= b.size) return portnum in 1 until 1024
            val tag = varint() ?: return false
            val field = (tag ushr 3).toInt()
            if (field !in 1 until 16) return false
            when ((tag and 7L).toInt()) {
                WIRE_VARINT -> {
                    val value = varint() ?: return false
                    if (field == 1) portnum = value
                }
                // These skips do no bounds check. An overshoot leaves pos past b.size, which ends
                // the loop and returns false.
                1 -> {
                    if (field == 1) return false
                    pos += 8
                }
                WIRE_LEN -> {
                    if (field == 1) return false
                    val len = varint() ?: return false
                    if (len < 0 || len > b.size - pos) return false
                    pos += len.toInt()
                }
                WIRE_FIXED32 -> {
                    if (field == 1) return false
                    pos += 4
                }
                else -> return false
            }
        } while (pos <= b.size)
        return false
    }

}
