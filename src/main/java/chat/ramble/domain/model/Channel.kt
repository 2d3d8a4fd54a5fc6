/*
 * Stores a channel's identity and optional key as a value type. ByteArray compares by reference,
 * so equals, hashCode and toString are written out by hand. As a result, two channels with the
 * same key bytes are equal, hash alike and print the bytes rather than an array reference.
 */
package chat.ramble.domain.model

import java.util.Arrays

/**
 * A channel and its key.
 *
 * @param id a stable internal id.
 * @param protocol which protocol this channel belongs to.
 * @param name channel name.
 * @param psk pre-shared key, or null when none is known.
 */
data class Channel(
    val id: String,
    val protocol: NodeProtocol,
    val name: String,
    val psk: ByteArray? = null,
    val createdMs: Long = 0L,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Channel) return false
        // contentEquals treats two null keys as equal, matching hashCode's 0 for a null psk, so
        // two key-less channels with otherwise equal fields compare equal.
        return id == other.id && protocol == other.protocol && name == other.name &&
            psk.contentEquals(other.psk) &&
            createdMs == other.createdMs
    }

    override fun hashCode(): Int {
        var r = id.hashCode()
        r = 31 * r + protocol.hashCode()
        r = 31 * r + name.hashCode()
        r = 31 * r + (psk?.contentHashCode() ?: 0)
        r = 31 * r + createdMs.hashCode()
        return r
    }

    override fun toString(): String =
        "Channel(id=$id, protocol=$protocol, name=$name, psk=${Arrays.toString(psk)}, createdMs=$createdMs)"
}
