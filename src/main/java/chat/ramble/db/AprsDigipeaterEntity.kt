/*
 * Holds one call's two counters and when it was last seen.
 */
package chat.ramble.db

data class AprsDigipeaterEntity(
    val callSsid: String,
    val wide1Count: Long,
    val wide2Count: Long,
    val lastSeenMs: Long,
)
