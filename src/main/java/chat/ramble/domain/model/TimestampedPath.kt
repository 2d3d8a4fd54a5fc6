/*
 * A route given as hop names with its time, plus per-link SNR values that default to empty.
 */
package chat.ramble.domain.model

data class TimestampedPath(
    val hops: List<String>,
    val timestampMs: Long,
    val linkSnrDb: List<Float?> = emptyList(),
)
