package chat.ramble.domain.model

/**
 * Aggregated delivery outcomes for a time window starting at [bucketStartMs].
 *
 * @property bucketStartMs millisecond timestamp for the left edge of the bucket.
 * @property firstTry count of outgoing messages that resolved FIRST_TRY.
 * @property retried count that resolved RETRIED.
 * @property unknownTries count that resolved UNKNOWN_TRIES.
 * @property failed count that terminated FAILED.
 * @property dmSent count of outgoing direct messages sent.
 * @property dmAcked count of outgoing direct messages that were acknowledged.
 */
data class DeliveryBucket(
    val bucketStartMs: Long,
    val firstTry: Int,
    val retried: Int,
    val unknownTries: Int,
    val failed: Int,
    val dmSent: Int = 0,
    val dmAcked: Int = 0,
) {
    /** Total classified outcomes that fell inside this bucket. */
    val total: Int get() = firstTry + retried + unknownTries + failed
}
