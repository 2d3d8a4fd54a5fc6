/*
 * Maps hourly bucket timestamps onto 25 chart slots counted from the window start.
 */
package chat.ramble.android.ui.component

/**
 * A fixed window of [SLOTS] hourly buckets. [startMs] is the start of the oldest bucket.
 */
internal class HourWindow(val startMs: Long) {
  /** Chart slot for a bucket-start timestamp, or null when it falls outside the window. */
  fun slot(bucketStartMs: Long): Int? {
    if (bucketStartMs < startMs) return null
    // Integer division floors, so 2.5 hours after startMs falls in slot 2.
    val s = ((bucketStartMs - startMs) / 3_600_000L).toInt()
    return if (s < SLOTS) s else null
  }

  companion object {
    const val SLOTS = 25
  }
}
