/*
 * Holds one configuration row in which frequency, spreadFactor, color, baud and publicChannelPsk
 * may be null, while frequencySlot, region, bandwidth and the public channel name and slot index
 * are always present.
 */
package chat.ramble.db

data class SelectNeedingFrequencyResolution(
    public val id: String,
    public val protocol: String,
    public val name: String,
    public val color: Long?,
    public val bandwidth: Long,
    public val spreadFactor: Long?,
    public val frequency: Long?,
    public val frequencySlot: Long,
    public val region: Long,
    public val publicChannelName: String,
    public val publicChannelPsk: ByteArray?,
    public val publicChannelSlotIndex: Long,
    public val createdAtMs: Long,
    public val community: String,
    public val keepSeparate: Long,
    public val baud: Long?,
)
