/*
 * One past position, with its time, draw opacity and a flag for the current one.
 */
package chat.ramble.android.ui.screen

data class HistoryStop(
    val latE7: Int,
    val lonE7: Int,
    val timestampMs: Long,
    val opacity: Float,
    val isCurrent: Boolean,
)
