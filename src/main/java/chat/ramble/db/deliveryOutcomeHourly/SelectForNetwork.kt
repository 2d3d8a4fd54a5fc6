/*
 * Delivery tallies for one time bucket, starting at bucketStartMs in milliseconds.
 */
package chat.ramble.db.deliveryOutcomeHourly

data class SelectForNetwork(
    val bucketStartMs: Long,
    val firstTry: Long,
    val retried: Long,
    val unknownTries: Long,
    val failed: Long,
    val dmSent: Long,
    val dmAcked: Long,
)
