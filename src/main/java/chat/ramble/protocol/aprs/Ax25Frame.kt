/*
 * Converts an APRS frame between three forms: the raw AX.25 bytes inside one KISS frame, an
 * in-memory frame, and the TNC2 text line. encode and decode handle the bytes: seven-byte address
 * fields ending at the address-extension bit, then the UI control byte and the no-layer-3 PID
 * byte. toTnc2 and fromTnc2 handle the text, with displayText and unescapeText escaping and
 * restoring the payload. Anything malformed makes the companion parsers return null. Construction
 * itself enforces the digipeater limit by throwing.
 */
package chat.ramble.protocol.aprs

/**
 * An AX.25 frame, as carried in one KISS data frame.
 *
 * The destination is the *tocall*. The control and protocol fields are always UI / no-layer-3; anything
 * else is not an APRS frame.
 *
 * ### TNC2 text form
 *
 * The same frame has a line-oriented text form:
 *
 * ```
 * SOURCE>DEST,DIGI1,DIGI2*:payload
 * ```
 *
 * — source, destination (the tocall), then the path. The asterisk marks the last digipeater whose H-bit
 * is set.
 *
 * The payload escapes bytes that do not survive the text form (printable ASCII and well-formed UTF-8
 * sequences are written as text, every other byte as `<0xhh>`), and [fromTnc2] undoes that escaping.
 *
 * ### Validation
 *
 * A frame that isn't well-formed APRS is dropped rather than repaired: [decode] and [fromTnc2] return null.
 * At most [MAX_DIGIPEATERS] digipeaters are allowed.
 */
class Ax25Frame(
    val destination: Ax25Address,
    val source: Ax25Address,
    val digipeaters: List<Ax25Address>,
    val info: ByteArray,
) {
    /**
     * Every construction path reaches this check. fromTnc2 tests the count first and decode stops
     * after ten fields, so those paths return null instead of throwing. outgoing passes a caller's
     * path straight through, so an oversized path makes it throw.
     */
    init {
        require(digipeaters.size <= MAX_DIGIPEATERS) { "AX.25 allows at most 8 digipeaters" }
    }

    /** Encodes the address block plus control and protocol bytes and the info field — ready to be wrapped in a KISS frame. */
    fun encode(): ByteArray {
        // The fields go in wire order: destination, source, then path. With one digipeater and a
        // 5-byte info field, the buffer is 3*7 + 2 + 5 = 28 bytes.
        val addresses = listOf(destination, source) + digipeaters
        val out = ByteArray(addresses.size * 7 + 2 + info.size)
        addresses.forEachIndexed { index, address ->
            val at = index * 7
            // The call is space-padded to six characters, each shifted left one bit.
            for (i in 0 until 6) {
                out[at + i] = (address.call.padEnd(6, ' ')[i].code shl 1).toByte()
            }
            // SSID byte: the two reserved bits are set, bit 7 carries the H-bit.
            var ssid = address.ssid shl 1
            // Worked example: SSID 5 without the H-bit gives (5 shl 1) or 0x60 = 0x6A. When it is
            // the last address it becomes 0x6B.
            ssid = if (address.hBit) ssid or 0xE0 else ssid or 0x60
            if (index == addresses.lastIndex) ssid = ssid or 0x01 // address-extension bit: last address in the field
            out[at + 6] = ssid.toByte()
        }
        // The control byte follows the last address field. With three addresses it sits at offset
        // 21, the PID at 22, and the info starts at 23.
        val control = addresses.size * 7
        out[control] = CONTROL_UI
        out[control + 1] = PID_NO_LAYER_3
        info.copyInto(out, control + 2)
        return out
    }

    /** TNC2 text form: `SRC>DEST,DIGI1,DIGI2*:payload`, the payload escaped by [displayText]. */
    fun toTnc2(): String {
        // The asterisk goes on the digipeater the H-bit names — the last one that repeated the frame.
        val lastUsedIndex = digipeaters.indexOfLast { it.hBit }
        // indexOfLast gives -1 when no H-bit is set, so then no digipeater gets an asterisk.
        val digis = digipeaters.mapIndexed { index, digi -> if (index == lastUsedIndex) "${digi.text}*" else digi.text }
        val path = (listOf("${source.text}>${destination.text}") + digis).joinToString(",")
        return "$path:${displayText(info)}"
    }

    /**
     * hashCode hashes the text of destination and source rather than the addresses themselves. Any
     * change to which fields equals compares must keep equal frames hashing equal. Digipeater
     * H-bits still count toward equality.
     */
    override fun equals(other: Any?): Boolean =
        other is Ax25Frame &&
            destination.copy(hBit = false) == other.destination.copy(hBit = false) &&
            // The H-bits of destination and source are not part of a frame's identity.
            source.copy(hBit = false) == other.source.copy(hBit = false) &&
            digipeaters == other.digipeaters && info.contentEquals(other.info)

    override fun hashCode(): Int {
        var result = destination.text.hashCode()
        result = 31 * result + source.text.hashCode()
        result = 31 * result + digipeaters.hashCode()
        result = 31 * result + info.contentHashCode()
        return result
    }

    override fun toString(): String = toTnc2()

    companion object {
        /** Maximum information field length accepted by [outgoing]. */
        const val MAX_INFO_BYTES = 256

        /** Most digipeater addresses a frame may carry. */
        const val MAX_DIGIPEATERS = 8

        /**
         * Builds a frame to originate: the destination is the tocall, and the H-bits of the source and
         * path are cleared.
         *
         * @param tocall the originating software's identifier.
         * @param path   validated digipeater addresses.
         */
        fun outgoing(source: Ax25Address, tocall: String, path: List<Ax25Address>, info: ByteArray): Ax25Frame {
            // Only outgoing frames face this limit. decode and fromTnc2 accept any info length.
            require(info.size <= MAX_INFO_BYTES) { "Information field is ${info.size} bytes; the limit is $MAX_INFO_BYTES" }
            return Ax25Frame(
                destination = Ax25Address(tocall, 0, hBit = true),
                source = source.copy(hBit = false),
                digipeaters = path.map { it.copy(hBit = false) },
                info = info,
            )
        }

        /**
         * Decodes a KISS payload into a frame, or null if the bytes are not well-formed APRS. Malformed
         * input yields null rather than an exception.
         */
        fun decode(bytes: ByteArray): Ax25Frame? {
            val addresses = mutableListOf<Ax25Address>()
            var offset = 0
            while (true) {
                // Ten fields are destination, source and MAX_DIGIPEATERS. The check runs before
                // each read, so an eleventh field is never read.
                if (offset + 7 > bytes.size || addresses.size == 10) return null // truncated, or more than 10 fields exist
                val address = decodeAddress(bytes, offset) ?: return null
                addresses += address
                // The address-extension bit ends the field block, then control+PID and info follow.
                if (bytes[offset + 6].toInt() and 0x01 != 0) break
                offset += 7
            }
            // Worked example: the extension bit is on the second field, so the loop breaks with
            // offset 7. Control is then byte 14, PID byte 15, and the info starts at 16. That
            // needs at least 16 bytes.
            if (addresses.size < 2 || bytes.size < offset + 9) return null
            // The 0xEF mask clears bit 4, the poll/final bit, so control 0x13 is accepted as UI
            // too.
            if (bytes[offset + 7].toInt() and 0xEF != CONTROL_UI.toInt() || bytes[offset + 8] != PID_NO_LAYER_3) return null
            return Ax25Frame(
                destination = addresses[0],
                source = addresses[1],
                digipeaters = addresses.subList(2, addresses.size).toList(),
                info = bytes.copyOfRange(offset + 9, bytes.size),
            )
        }

        /** Decodes one 7-byte address field (call shifted left one bit + SSID byte), or null. */
        private fun decodeAddress(bytes: ByteArray, at: Int): Ax25Address? {
            val call = buildString {
                for (i in 0 until 6) {
                    val byte = bytes[at + i].toInt() and 0xFF
                    // Call bytes are ASCII shifted left, so bit 0 must be clear. For example, 0x82
                    // decodes to 'A'.
                    if (byte and 0x01 != 0) return null // extension bit set inside a call byte: malformed
                    append((byte shr 1).toChar())
                }
            }.trimEnd(' ')
            if (!Ax25Address.isValidCall(call)) return null
            val ssidByte = bytes[at + 6].toInt() and 0xFF
            // The SSID is bits 1–4; the reserved bits 5–6 are ignored. Bit 7 becomes the H-bit.
            return Ax25Address(call, (ssidByte shr 1) and 0x0F, hBit = ssidByte and 0x80 != 0)
        }

        /**
         * Parses a TNC2 text line. Returns null when the line does not structurally match
         * `SRC>DEST,DIGI*,...:payload`.
         */
        fun fromTnc2(line: String): Ax25Frame? {
            // The text is split at the first colon only, so the payload may contain colons but the
            // header cannot.
            val colon = line.indexOf(':')
            if (colon < 0) return null
            val header = line.substring(0, colon)
            val arrow = header.indexOf('>')
            if (arrow < 0) return null
            val source = Ax25Address.parse(header.substring(0, arrow)) ?: return null
            val path = header.substring(arrow + 1).split(',')
            // split always returns at least one element, so path[0] exists even when the header
            // has no comma.
            val destination = Ax25Address.parse(path[0]) ?: return null
            // Everything up to and including the last `*` had repeated the frame.
            val digiFields = path.drop(1)
            val lastMarked = digiFields.indexOfLast { it.endsWith('*') }
            // The return inside this lambda leaves fromTnc2 itself, because mapIndexed is inline.
            // One bad element nulls the whole frame. When no element is starred, lastMarked is -1
            // and every H-bit is false.
            val digipeaters = digiFields.mapIndexed { index, element ->
                Ax25Address.parse(element.removeSuffix("*"), hBit = index <= lastMarked) ?: return null
            }
            // Checked before construction so that too long a path yields null rather than the init
            // exception.
            if (digipeaters.size > MAX_DIGIPEATERS) return null
            return Ax25Frame(destination, source, digipeaters, unescapeText(line.substring(colon + 1)))
        }

        /** An escaped byte in TNC2 text: `<0xhh>`. */
        private val ESCAPE = "<0x([0-9a-fA-F]{2})>".toRegex()

        /** Text → bytes, undoing [displayText]: `<0xhh>` spellings back to raw bytes, the rest as UTF-8. */
        private fun unescapeText(text: String): ByteArray {
            val out = mutableListOf<Byte>()
            var cursor = 0
            // Text between escapes is encoded as UTF-8. Each <0xhh> adds one raw byte. Worked
            // example: "a<0x7f>b" gives 0x61 0x7F 0x62.
            for (match in ESCAPE.findAll(text)) {
                for (byte in text.substring(cursor, match.range.first).encodeToByteArray()) out += byte
                out += match.groupValues[1].toInt(16).toByte()
                cursor = match.range.last + 1
            }
            for (byte in text.substring(cursor).encodeToByteArray()) out += byte
            return out.toByteArray()
        }

        /** The payload display convention: see [unescapeText] for the inverse. */
        fun displayText(info: ByteArray): String = buildString {
            var index = 0
            // Worked example: bytes 0x41 0xC3 0xA9 0x7F become "A", then "é" (a valid two-byte
            // sequence), then "<0x7f>".
            while (index < info.size) {
                val byte = info[index].toInt() and 0xFF
                // `< 127` is deliberate: DEL (0x7F) is a control byte, not text.
                if (byte in 0x20..0x7E) {
                    append(byte.toChar())
                    index++
                    continue
                }
                // Well-formed UTF-8 sequences are written as the characters they encode.
                val sequenceLength = utf8SequenceLength(info, index)
                // A lone 0xC3 at the end fails the length check in utf8SequenceLength and is
                // escaped as "<0xc3>".
                if (sequenceLength > 0) {
                    append(info.decodeToString(index, index + sequenceLength))
                    index += sequenceLength
                } else {
                    // Any other byte is escaped as lowercase `<0xhh>`.
                    append("<0x").append(HEX[byte shr 4]).append(HEX[byte and 0x0F]).append('>')
                    index++
                }
            }
        }

        /**
         * Length (2–4) of the UTF-8 sequence starting at [at] — a valid lead byte followed by enough
         * continuation bytes — or 0 if the bytes there are not one.
         */
        private fun utf8SequenceLength(bytes: ByteArray, at: Int): Int {
            // Lead bytes 0x80–0xC1 and 0xF5–0xFF return 0 here, so they are escaped byte by byte.
            val lead = bytes[at].toInt() and 0xFF
            val length = when (lead) {
                in 0xC2..0xDF -> 2 // from 0xC0/0xC1 would be an overlong form
                in 0xE0..0xEF -> 3
                in 0xF0..0xF4 -> 4 // from 0xF5 would exceed U+10FFFF
                else -> return 0
            }
            // A sequence cut off by the end of the payload counts as invalid, not partial.
            if (at + length > bytes.size) return 0
            for (index in 1 until length) {
                // Every continuation byte must have the form 10xxxxxx.
                if (bytes[at + index].toInt() and 0xC0 != 0x80) return 0
            }
            // The second byte's range rules out overlong forms, surrogates and code points above U+10FFFF.
            val second = bytes[at + 1].toInt() and 0xFF
            if ((lead == 0xE0 && second < 0xA0) || (lead == 0xED && second > 0x9F) ||
                (lead == 0xF0 && second < 0x90) || (lead == 0xF4 && second > 0x8F)
            ) return 0
            return length
        }

        // AX.25 UI frame, with no layer-3 protocol, are the only control and PID values that
        // decode accepts and encode writes.
        private const val CONTROL_UI: Byte = 0x03
        private const val PID_NO_LAYER_3: Byte = 0xF0.toByte()
        private const val HEX = "0123456789abcdef"
    }
}
