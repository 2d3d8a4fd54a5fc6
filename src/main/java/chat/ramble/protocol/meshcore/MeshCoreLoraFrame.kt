/*
 * Splits a raw frame into route type, payload type, path and payload, and returns null when the
 * frame is truncated or uses the reserved hash size. A single index walks forward through the
 * header, the optional codes, path_len and the path. Whatever is left over becomes the payload.
 */
package chat.ramble.protocol.meshcore

/**
 * Light parse of the MeshCore LoRa frame header:
 * `header(1) | [transport_codes(4) if TRANSPORT_* route] | path_len(1) | path | payload`.
 * transport_codes is two little-endian u16 codes right after the header byte;
 * only the first is modelled, as [Parsed.transportCode].
 *
 * path_len encodes hop COUNT in bits 0..5 and the per-hop HASH SIZE
 * bytes in bits 6..7 (size = `(byte >> 6) + 1`; bits == 3 reserved/invalid).
 */
object MeshCoreLoraFrame {
    /** route_type lives in bits 0..1 and payload_type in bits 2..5 of the header byte. */
    private const val PH_ROUTE_MASK = 0x03
    private const val PH_TYPE_SHIFT = 2
    private const val PH_TYPE_MASK = 0x0F

    private const val ROUTE_TYPE_TRANSPORT_FLOOD = 0x00

    private const val ROUTE_TYPE_TRANSPORT_DIRECT = 0x03

    fun parse(raw: ByteArray): Parsed? {
        if (raw.isEmpty()) return null
        val routeType = raw[0].toInt() and PH_ROUTE_MASK
        val payloadType = ((raw[0].toInt() and 0xFF) shr PH_TYPE_SHIFT) and PH_TYPE_MASK
        var index = 1
        var transportCode: Int? = null
        // Only the two TRANSPORT route types carry the 4 code bytes. The second code is skipped by
        // advancing past all 4.
        if (routeType == ROUTE_TYPE_TRANSPORT_FLOOD || routeType == ROUTE_TYPE_TRANSPORT_DIRECT) {
            // Two u16 transport codes follow the header byte.
            if (index + 4 > raw.size) return null
            transportCode = (raw[index].toInt() and 0xFF) or ((raw[index + 1].toInt() and 0xFF) shl 8)
            index += 4
        }
        if (index >= raw.size) return null
        val pathLenByte = raw[index++]
        val hopCount = pathLenByte.toInt() and 0x3F
        // Example: 0x42 gives hop count 2 and hash size 2, so a 4-byte path follows.
        val hashSize = (((pathLenByte.toInt() and 0xFF) shr 6) and 0x03) + 1
        if (hashSize == 4) return null // reserved bit pattern.
        val pathEnd = index + hopCount * hashSize
        // A path running past the end rejects the frame. A path ending exactly at the end yields
        // an empty payload.
        if (pathEnd > raw.size) return null
        val path = raw.copyOfRange(index, pathEnd)
        if (pathEnd > raw.size) return null
        val payload =
            if (pathEnd == raw.size) ByteArray(0) else raw.copyOfRange(pathEnd, raw.size)
        return Parsed(routeType, payloadType, path, hashSize, payload, transportCode)
    }

    data class Parsed(
        val routeType: Int,
        val payloadType: Int,
        val path: ByteArray,
        val hashSize: Int,
        val payload: ByteArray,
        val transportCode: Int?,
    )
}
