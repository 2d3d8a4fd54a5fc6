/*
 * Immutable record of one debug-log line; seq defaults to zero, and DebugLogManager gives each
 * entry it creates the next value of its counter.
 */
package chat.ramble.debug

/**
 * One entry in the node-aware debug log. Pure data.
 */
data class DebugLogEntry(
    val timestampMs: Long,
    val nodeId: String,
    val nodeShortName: String,
    val direction: Direction,
    val summary: String,
    val detail: String? = null,
    val seq: Long = 0,
) {
    enum class Direction { IN, OUT, EVENT }
}
