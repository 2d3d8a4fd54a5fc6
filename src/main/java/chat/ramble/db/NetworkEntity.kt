/*
 * Immutable record of one network: its protocol, radio settings and public channel details.
 */
package chat.ramble.db

data class NetworkEntity(
    val id: String,
    val protocol: String,
    val name: String,
    val color: Long?,
    val bandwidth: Long?,
    val spreadFactor: Long?,
    val frequency: Long?,
    val frequencySlot: Long?,
    val region: Long?,
    val publicChannelName: String,
    val publicChannelPsk: ByteArray?,
    val publicChannelSlotIndex: Long,
    val createdAtMs: Long,
    val community: String,
    val keepSeparate: Long,
    val baud: Long?,
)
