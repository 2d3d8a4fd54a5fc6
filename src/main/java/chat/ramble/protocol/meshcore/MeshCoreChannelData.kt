/*
 * Turns MCO Advanced channel datagrams into display text and a diagnostic summary. readDatagram
 * removes the 3-byte type and length header. read then rejects other data types, parses the
 * envelope, and either renders an MCOimg body as an image placeholder or falls back to a warning
 * notice. wireText adds the sender's name tag in front of the text. A placeholder counts as an
 * image only if MessageImages recognises it.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.mcoimg.McoImageV3
import chat.ramble.util.MessageImages

/**
 * Readable text for MeshCore DATA / MCO Advanced (`0x0120`) channel datagrams.
 *
 * The envelope is a varint-length UTF-8 name tag, one byte holding the subtype
 * (high nibble) and version (low nibble), then the subtype data. MCOimg
 * (subtype 1) versions 3 and 4 are Base91-encoded into image placeholders
 * that MessageImages recognises.
 */
object MeshCoreChannelData {
    const val DATA_TYPE_MCO_ADVANCED = 0x0120
    const val MAX_APPLICATION_DATA = 165

    private const val SUBTYPE_MCOIMG = 1

    /** Name-prefixed text of a datagram, without the diagnostic summary. */
    fun wireText(dataType: Int, applicationData: ByteArray): String? =
        read(dataType, applicationData)?.let { item ->
            if (item.name.isEmpty()) item.text else "${item.name}: ${item.text}"
        }

    /** Decode a dataType and appData pair. */
    fun read(dataType: Int, applicationData: ByteArray): Datagram? {
        if (dataType != DATA_TYPE_MCO_ADVANCED) return null
        val envelope = Envelope.parse(applicationData) ?: return null
        val image = if (envelope.subtype == SUBTYPE_MCOIMG) imageText(envelope) else null
        // If an MCOimg body cannot be rendered, the notice names its revision, so revision 5 reads
        // "MCOimg version 5". Other subtypes get a generic notice instead.
        val text = image ?: if (envelope.subtype == SUBTYPE_MCOIMG) {
            UNSUPPORTED_IMAGE.replace("%v", envelope.revision.toString())
        } else {
            "\u26A0 Unsupported channel data (MCO Advanced subtype " +
                "${envelope.subtype}, version ${envelope.revision})"
        }
        val format = if (envelope.subtype == SUBTYPE_MCOIMG) {
            "MCOimg v${envelope.revision}"
        } else {
            "subtype ${envelope.subtype} v${envelope.revision}"
        }
        val name = if (envelope.name.isEmpty()) "" else " \u00B7 name \"${envelope.name}\""
        // The data type is printed as four hex digits. The byte count is the whole appData,
        // including the name tag and the subtype byte.
        val context = "MCO Advanced (0x${dataType.toString(16).padStart(4, '0')}) \u00B7 " +
            "$format$name \u00B7 ${applicationData.size} bytes"
        return Datagram(envelope.name, text, context, image != null)
    }

    /**
     * Decode one channel item packed as
     * `dataType:uint16le, appLen:uint8, appData` (3-byte header).
     */
    fun readDatagram(bytes: ByteArray): Datagram? {
        if (bytes.size < 3) return null
        val dataType = (bytes[0].toInt() and 0xFF) or
            ((bytes[1].toInt() and 0xFF) shl 8)
        // The length byte must match the remaining bytes exactly, so extra or missing bytes reject
        // the item. For example, a 10-byte item needs 7 in byte 2.
        if ((bytes[2].toInt() and 0xFF) != bytes.size - 3) return null
        return read(dataType, bytes.copyOfRange(3, bytes.size))
    }

    /**
     * Only a body that yields exactly one canonical MCOimg v3/v4 placeholder is
     * accepted; otherwise null, so callers show a notice instead.
     */
    private fun imageText(envelope: Envelope): String? {
        val text = when (envelope.revision) {
            // Version 3 bodies get the byte 19 put in front before encoding, while version 4
            // bodies are encoded unchanged.
            3 -> "im3:" + McoImageV3.Base91.encode(
                byteArrayOf(19) + envelope.body,
            )
            4 -> "im4:" + McoImageV3.Base91.encode(envelope.body)
            else -> null
        } ?: return null
        // The text is kept only if MessageImages finds exactly one placeholder equal to the whole
        // string. Anything it would split or not match gives null.
        return text.takeIf { MessageImages.find(it).singleOrNull()?.text == it }
    }

    private const val UNSUPPORTED_IMAGE =
        "\u26A0 Unsupported image (MCOimg version %v); the app may need an update"

    /** Metadata and rendered text of one decoded datagram. */
    class Datagram(
        val name: String,
        val text: String,
        val summary: String,
        val isImage: Boolean,
    )

    private class Envelope(
        val name: String,
        val subtype: Int,
        val revision: Int,
        val body: ByteArray,
    ) {
        companion object {
            fun parse(data: ByteArray): Envelope? {
                var index = 0
                var length = 0L
                var count = 0
                var shift = 0
                // Name length is a varint of at most five bytes.
                while (index < data.size && count != 5) {
                    val byte = data[index++]
                    length = length or ((byte.toLong() and 0x7F) shl shift)
                    count += 1
                    if ((byte.toInt() and 0x80) != 0) {
                        shift += 7
                        continue
                    }
                    // There must be room for the name and for the subtype/version byte after it.
                    // With 10 bytes and a one-byte varint, 8 bytes are left after index, so the
                    // length may be at most 8.
                    if (length > data.size - index - 1) return null
                    val nameEnd = index + length.toInt()
                    val nibbles = data[nameEnd]
                    return Envelope(
                        name = data.copyOfRange(index, nameEnd).decodeToString().trim(),
                        subtype = (nibbles.toInt() and 0xFF) shr 4,
                        revision = nibbles.toInt() and 0x0F,
                        body = data.copyOfRange(nameEnd + 1, data.size),
                    )
                }
                return null
            }
        }
    }
}
