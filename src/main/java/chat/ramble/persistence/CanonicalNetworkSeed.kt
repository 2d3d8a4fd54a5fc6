package chat.ramble.persistence

/**
 * Shape of a canonical network seed: display metadata plus the LoRa radio
 * tuple (bandwidth, spread factor, frequency) it is keyed on, and the
 * default public channel that comes with it.
 */
data class CanonicalNetworkSeed(
    val name: String,
    val community: String,
    val color: Int,
    val bandwidthHz: Int,
    val spreadFactor: Int,
    val frequencyHz: Long,
    val publicChannelName: String,
    /** Shared bootstrap key for the canonical's default public channel. */
    val publicChannelPsk: ByteArray,
    /** Slot index for the default public channel. Defaults to 0. */
    val publicChannelSlotIndex: Int = 0,
)
