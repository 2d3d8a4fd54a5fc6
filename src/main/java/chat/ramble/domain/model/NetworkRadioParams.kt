/*
 * Compares two sets of radio settings field by field, treating an exact frequency as overriding
 * the channel slot.
 */
package chat.ramble.domain.model

data class NetworkRadioParams(
    val bandwidth: Int? = null,
    val spreadFactor: Int? = null,
    val frequency: Long? = null,
    val frequencySlot: Int? = null,
    val baud: Int? = null,
) {
    fun matches(other: NetworkRadioParams): Boolean {
        if (bandwidth != other.bandwidth) return false
        if (spreadFactor != other.spreadFactor) return false
        if (frequency != other.frequency) return false
        if (baud != other.baud) return false
        // Frequencies already matched above, so the slots decide only when both sides lack an
        // exact frequency.
        if (frequency == null) {
            if (frequencySlot != other.frequencySlot) return false
        }
        return true
    }
}
