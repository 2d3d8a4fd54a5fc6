/*
 * Wire type codes go in the low three bits of every tag; for example, field 3 with LEN gives (3
 * shl 3) or 2 = 26.
 */
package chat.ramble.protocol.multinode

/**
 * Minimal proto3-compatible binary wire codec for Multi-Node messages.
 *
 * Bytes are wire-compatible with `google.protobuf`: tag = (field_number << 3) | wire_type,
 * varint = 7 bits per byte LSB-first with continuation bit, fixed32 = 4 bytes little-endian,
 * fixed64 = 8 bytes little-endian, LEN = varint length followed by bytes.
 *
 * Unknown fields are skipped on decode.
 */
object RmnWireType {
    const val VARINT = 0
    const val FIXED64 = 1
    const val LEN = 2
    const val FIXED32 = 5
}
