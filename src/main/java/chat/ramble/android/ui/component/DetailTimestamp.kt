/*
 * The full timestamp shown in detail rows: the date and the time to the second in the phone's
 * time zone, with the year only when it is not the current one.
 */
package chat.ramble.android.ui.component

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** E.g. "Mar 4, 14:05:09", or "Mar 4 2025, 14:05:09" in another year. */
fun detailTimestampLabel(timestampMs: Long): String {
    val then = Calendar.getInstance().apply { timeInMillis = timestampMs }
    val sameYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
    val pattern = if (sameYear) "MMM d, HH:mm:ss" else "MMM d yyyy, HH:mm:ss"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestampMs))
}
