/*
 * Wraps a byte array so map keys compare and hash by content, not identity.
 */
package chat.ramble.protocol.meshcore

internal class PacketHashKey(val bytes: ByteArray) {
    override fun equals(other: Any?): Boolean =
        this === other || (other is PacketHashKey && bytes.contentEquals(other.bytes))
    override fun hashCode(): Int = bytes.contentHashCode()
}
