/*
 * Protobuf wire-type constants, and a builder that returns the bytes written by a ProtoWriter
 * block.
 */
package chat.ramble.protocol.meshtastic

const val WIRE_VARINT = 0

const val WIRE_LEN = 2

const val WIRE_FIXED32 = 5

fun buildProto(block: ProtoWriter.() -> Unit): ByteArray = ProtoWriter().apply(block).toByteArray()
