/*
 * Keys that everyone on a mesh knows, so a channel using one is public whatever its name.
 */
package chat.ramble.domain.model

object PublicChannels {
    /** The shared key of MeshCore's default public channel. */
    val MESHCORE_PUBLIC_PSK: ByteArray = byteArrayOf(
        0x8b.toByte(), 0x33, 0x87.toByte(), 0xe9.toByte(), 0xc5.toByte(), 0xcd.toByte(), 0xea.toByte(), 0x6a,
        0xc9.toByte(), 0xe5.toByte(), 0xed.toByte(), 0xba.toByte(), 0xa1.toByte(), 0x15, 0xcd.toByte(), 0x72,
    )

    /**
     * True for a channel without a key, MeshCore's public key, or a Meshtastic one-byte key (an
     * index into the firmware's published default keys, such as AQ==).
     */
    fun isWellKnownPublic(channel: Channel): Boolean {
        val psk = channel.psk
        if (psk == null || psk.isEmpty()) return true
        return when (channel.protocol) {
            NodeProtocol.MESHCORE -> psk.contentEquals(MESHCORE_PUBLIC_PSK)
            NodeProtocol.MESHTASTIC -> psk.size == 1
            else -> false
        }
    }
}
