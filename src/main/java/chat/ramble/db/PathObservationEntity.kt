/*
 * Holds one timestamped path observation for a contact, with optional link, network and SNR
 * fields.
 */
package chat.ramble.db

data class PathObservationEntity(
    val id: String,
    val contactId: String,
    val timestampMs: Long,
    val direction: String,
    val pathJson: String,
    val linkSnrJson: String?,
    val networkId: String?,
    val rxSnr: Double?,
)
