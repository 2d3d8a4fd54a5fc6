/*
 * Builds outgoing KISS bytes. encode wraps a payload as a data frame and command wraps one TNC
 * parameter value. Both write FEND, a type byte with the port in the high nibble and the command
 * in the low nibble, the escaped body, then FEND.
 */
package chat.ramble.protocol.aprs

/**
 * KISS - the framing that carries AX.25 frames between an application and a TNC. Each
 * frame is bracketed by `FEND`; two escape bytes let the framing bytes appear in the
 * payload. No checksum or length: delimiters and escaping are the whole format.
 */
object Kiss {

    /** Frame delimiter. */
    const val FEND = 0xC0.toByte()

    /** Escape byte: the next byte is a transposed framing byte rather than a delimiter. */
    const val FESC = 0xDB.toByte()

    /** Transposed [FEND]. */
    const val TFEND = 0xDC.toByte()

    /** Transposed [FESC]. */
    const val TFESC = 0xDD.toByte()

    /** Data-frame command: the payload is an AX.25 frame. */
    const val CMD_DATA = 0

    /** KISS TNC param command 0x02: p-persistence, 0-255. */
    const val CMD_PERSISTENCE = 2

    /** KISS TNC param command 0x03: slot time in 10 ms units. */
    const val CMD_SLOT_TIME = 3

    /**
     * Frames [payload] as a data frame on [port], escaping any framing bytes in it.
     */
    fun encode(payload: ByteArray, port: Int = 0): ByteArray {
        // The port shares the type byte with the command nibble, so only 0-15 fits.
        require(port in 0..15) { "KISS port $port out of range" }
        // Room for two FENDs, the type byte and one spare; each escaped byte adds one more.
        val out = ArrayList<Byte>(payload.size + 4)
        out.add(FEND)
        // Port 2 gives type byte 0x20.
        out.add((port shl 4).toByte()) // command nibble 0 = data
        for (b in payload) {
            // Only FEND and FESC need escaping: payload C0 01 DB becomes DB DC 01 DB DD.
            when (b) {
                FEND -> {
                    out.add(FESC)
                    out.add(TFEND)
                }
                FESC -> {
                    out.add(FESC)
                    out.add(TFESC)
                }
                else -> out.add(b)
            }
        }
        out.add(FEND)
        return out.toByteArray()
    }

    /**
     * A TNC parameter command carrying a single 0-255 value: [command] is the param
     * (e.g. [CMD_PERSISTENCE]), [port] the radio port in the high nibble. Returned
     * as one framed KISS message with the escaped parameter byte.
     */
    fun command(command: Int, value: Int, port: Int = 0): ByteArray {
        // Command 0 is the data frame, which goes through encode, so parameter commands start at
        // 1.
        require(command in 1..15 && value in 0..255 && port in 0..15)
        val b = value.toByte()
        val escapedValue = when (b) {
            FEND -> byteArrayOf(FESC, TFEND)
            FESC -> byteArrayOf(FESC, TFESC)
            else -> byteArrayOf(b)
        }
        // command(CMD_SLOT_TIME, 10, 1) yields C0 13 0A C0, since 3 or (1 shl 4) is 0x13.
        return byteArrayOf(FEND, (command or (port shl 4)).toByte()) + escapedValue + byteArrayOf(FEND)
    }

    /** An empty frame: a lone [FEND]. */
    val EMPTY_FRAME: ByteArray get() = byteArrayOf(FEND)
}
