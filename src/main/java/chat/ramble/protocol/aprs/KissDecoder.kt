/*
 * Decodes KISS frames incrementally. buffer, escaped and overflow carry over between feed calls,
 * so each stream needs its own instance and its chunks must be fed in order. Every FEND closes the
 * frame being collected: its first byte splits into port and command and the rest becomes the
 * payload. Escapes are undone on the way in through consumeByte, which also enforces the size
 * limit.
 */
package chat.ramble.protocol.aprs

/**
 * Reassembles KISS frames from an arbitrary-chunked byte stream. Serial reads arrive in
 * whatever lumps the OS and the TNC feel like, so a frame can span chunks, two frames
 * can share one, and an escape pair can be split right down the middle: all of that must
 * decode identically to a clean feed.
 */
class KissDecoder(
    /** A frame longer than this many bytes, command byte included, is dropped. */
    private val maxFrameBytes: Int = 1024,
) {
    /**
     * Holds the type byte and the already unescaped payload of the frame in progress.
     */
    private val buffer = ArrayList<Byte>(330)
    /**
     * Survives across calls, so a FESC ending one chunk applies to the first byte of the next.
     */
    private var escaped = false
    /**
     * Once set, the current frame is discarded at its closing FEND.
     */
    private var overflow = false

    /** Feed a chunk; returns every complete frame it (and what came before) finished. */
    fun feed(bytes: ByteArray): List<KissFrame> {
        // Allocated only when a frame completes, so chunks without a FEND return the shared empty
        // list.
        var frames: MutableList<KissFrame>? = null
        for (b in bytes) {
            when (b) {
                Kiss.FEND -> {
                    // An empty buffer means back-to-back FENDs and yields nothing; a lone type
                    // byte yields an empty payload.
                    if (buffer.isNotEmpty() && !overflow) {
                        // Masking keeps bytes from 0x80 up positive: 0x20 gives port 2, command 0.
                        val cmdByte = buffer[0].toInt() and 0xFF
                        if (frames == null) frames = ArrayList()
                        frames.add(
                            KissFrame(
                                port = cmdByte shr 4,
                                command = cmdByte and 0x0F,
                                payload = buffer.subList(1, buffer.size).toByteArray(),
                            ),
                        )
                    }
                    buffer.clear() // covers leading FENDs and overflow resync alike
                    escaped = false
                    overflow = false
                }
                // FESC FESC stores the second FESC as a literal data byte.
                Kiss.FESC -> if (!escaped) {
                    escaped = true
                } else {
                    escaped = false
                    consumeByte(b)
                }
                else -> {
                    if (escaped) {
                        escaped = false
                        consumeByte(
                            when (b) {
                                Kiss.TFEND -> Kiss.FEND
                                Kiss.TFESC -> Kiss.FESC
                                else -> b // invalid escape: pass the byte through
                            },
                        )
                    } else {
                        consumeByte(b)
                    }
                }
            }
        }
        return frames ?: emptyList()
    }

    private fun consumeByte(b: Byte) {
        // The limit counts the type byte, so with the default 1024 a payload holds at most 1023
        // bytes.
        if (buffer.size >= maxFrameBytes) {
            // Frame too long: stop growing, drop it at the next FEND.
            overflow = true
        } else {
            buffer.add(b)
        }
    }
}
