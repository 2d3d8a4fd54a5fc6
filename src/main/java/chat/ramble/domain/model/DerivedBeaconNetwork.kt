/*
 * Holds the radio settings and channel read from a beacon, with flags telling whether region,
 * preset and slot were offered at all. params exposes just the four radio fields as
 * NetworkRadioParams. equals and hashCode are written by hand so that two instances with equal key
 * bytes compare equal.
 */
package chat.ramble.domain.model

/**
 * The radio-compatibility subset derived from a beacon's fields, together
 * with the channel the beacon describes.
 *
 * @property bandwidthHz LoRa bandwidth, or null when absent.
 * @property spreadFactor LoRa spread factor, or null when absent.
 * @property frequencyHz center frequency in Hz, or null when absent.
 * @property frequencySlot slot index within the region plan, or null when absent.
 * @property region optional region value, or null when absent.
 * @property presetName preset name, or null when absent.
 * @property channelName the channel name carried by the beacon.
 * @property channelPsk the channel key carried by the beacon, or null when absent.
 */
data class DerivedBeaconNetwork(
    val region: Int?,
    val regionWasOffered: Boolean,
    val bandwidthHz: Int?,
    val spreadFactor: Int?,
    val presetName: String?,
    val presetWasOffered: Boolean,
    val frequencyHz: Long?,
    val frequencySlot: Int?,
    val slotWasOffered: Boolean,
    val channelName: String,
    val channelPsk: ByteArray?,
) {
    val params: NetworkRadioParams
        get() = NetworkRadioParams(
            bandwidth = bandwidthHz,
            spreadFactor = spreadFactor,
            frequency = frequencyHz,
            frequencySlot = frequencySlot,
        )

    /**
     * Resolved needs bandwidth, spread factor and frequency; the slot, region and preset may still
     * be null.
     */
    val isResolved: Boolean
        get() = bandwidthHz != null &&
            spreadFactor != null &&
            frequencyHz != null

    // Compares the key by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DerivedBeaconNetwork) return false
        // Every constructor field takes part, so a difference in a WasOffered flag alone makes two
        // instances unequal.
        return region == other.region &&
            regionWasOffered == other.regionWasOffered &&
            bandwidthHz == other.bandwidthHz &&
            spreadFactor == other.spreadFactor &&
            presetName == other.presetName &&
            presetWasOffered == other.presetWasOffered &&
            frequencyHz == other.frequencyHz &&
            frequencySlot == other.frequencySlot &&
            slotWasOffered == other.slotWasOffered &&
            channelName == other.channelName &&
            channelPsk.contentEquals(other.channelPsk)
    }

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares, with 0 for each null, so equal instances
        // always hash alike.
        var result = region ?: 0
        result = 31 * result + regionWasOffered.hashCode()
        result = 31 * result + (bandwidthHz ?: 0)
        result = 31 * result + (spreadFactor ?: 0)
        result = 31 * result + (presetName?.hashCode() ?: 0)
        result = 31 * result + presetWasOffered.hashCode()
        result = 31 * result + (frequencyHz?.hashCode() ?: 0)
        result = 31 * result + (frequencySlot ?: 0)
        result = 31 * result + slotWasOffered.hashCode()
        result = 31 * result + channelName.hashCode()
        // The key is hashed by content to match contentEquals in equals.
        result = 31 * result + (channelPsk?.contentHashCode() ?: 0)
        return result
    }
}
