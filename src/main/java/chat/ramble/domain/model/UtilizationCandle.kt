package chat.ramble.domain.model

/**
 * A single candlestick bucket summarizing all reports received in a time window.
 *
 * - [low] / [high] — minimum / maximum reported value in the bucket
 * - [q1] / [median] / [q3] — quartiles
 */
data class UtilizationCandle(
    val bucketStartMs: Long,
    val low: Float,
    val q1: Float,
    val median: Float,
    val q3: Float,
    val high: Float,
    val reporterCount: Int,
)
