package chat.ramble.domain.model

/** One bucket of the heard-hops distribution: the five-number summary
 *  over the samples that fell in that bucket, plus their count. */
data class HopDistributionBucket(
    val bucketStartMs: Long,
    val min: Int,
    val p25: Float,
    val median: Float,
    val p75: Float,
    val max: Int,
    val sampleCount: Int,
)
