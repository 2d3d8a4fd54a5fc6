package chat.ramble.domain.model

/**
 * Live auto-retry state for one DM bubble.
 * Times are epoch milliseconds; null = not running.
 */
data class DmRetryStatus(
    val attempts: Int,
    val maxAttempts: Int,
    /** Next retry fires here. */
    val nextAttemptAtMs: Long? = null,
    /** Waiting for the peer's ack until here. */
    val giveUpAtMs: Long? = null,
    val flooded: Boolean = false,
)
