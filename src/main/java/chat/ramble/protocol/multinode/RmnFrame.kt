/*
 * Frames bodies with two magic bytes and a big-endian two-byte length, and splits a stream back
 * into bodies.
 */
package chat.ramble.protocol.multinode

/** Length-prefixed stream framing with a two-byte magic. */
object RmnFrame {
    private const val HEADER = 4
    const val MAX_LEN = 2048
    const val MAGIC_0: Byte = 'R'.code.toByte()
    const val MAGIC_1: Byte = 'M'.code.toByte()

    fun encode(body: ByteArray): ByteArray {
        require(body.size <= MAX_LEN) { "RMN frame of ${body.size} bytes exceeds $MAX_LEN" }
        val out = ByteArray(HEADER + body.size)
        out[0] = MAGIC_0; out[1] = MAGIC_1
        // The high length byte comes first, so a 300-byte body gives length bytes 0x01 and 0x2C.
        out[2] = (body.size ushr 8).toByte(); out[3] = body.size.toByte()
        body.copyInto(out, HEADER)
        return out
    }

    /** Incremental decoder over a byte stream; resynchronises on the magic. */
    class Decoder {
        private var buf = ByteArray(0)
        var discarded = 0L
            private set
        fun feed(chunk: ByteArray): List<ByteArray> {
            buf += chunk
            val out = ArrayList<ByteArray>()
            var i = 0
            while (buf.size - i >= 2) {
                // Any byte that does not start the magic is dropped one at a time and counted in
                // discarded.
                if (buf[i] != MAGIC_0 || buf[i + 1] != MAGIC_1) { i++; discarded++; continue }
                if (buf.size - i < HEADER) break
                val len = ((buf[i + 2].toInt() and 0xFF) shl 8) or (buf[i + 3].toInt() and 0xFF)
                // A length above MAX_LEN marks a false magic match, so only one byte is skipped
                // before searching again.
                if (len > MAX_LEN) { i++; discarded++; continue }
                if (buf.size - i < HEADER + len) break
                out.add(buf.copyOfRange(i + HEADER, i + HEADER + len))
                i += HEADER + len
            }
            // Unconsumed bytes, including a partial frame, are kept for the next feed.
            buf = buf.copyOfRange(i, buf.size)
            return out
        }
        /**
         * Leaves the discarded count unchanged.
         */
        fun reset() { buf = ByteArray(0) }
    }
}
