/*
 * Holds one network's delivery-outcome counters for a single hourly bucket.
 */
package chat.ramble.db

data class DeliveryOutcomeHourlyEntity(
    val networkId: String,
    val bucketStartMs: Long,
    val firstTry: Long,
    val retried: Long,
    val unknownTries: Long,
    val failed: Long,
    val dmSent: Long,
    val dmAcked: Long,
)
