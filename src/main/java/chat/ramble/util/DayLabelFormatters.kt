package chat.ramble.util

import android.text.format.DateFormat
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Day-separator formatters whose date parts follow [locale]'s own order and separators.
 */
internal class DayLabelFormatters(val locale: Locale) {
    val sameYear: DateTimeFormatter = formatter("EEEMMMd")
    val withYear: DateTimeFormatter = formatter("EEEMMMdyyyy")

    /** Resolves [skeleton] to [locale]'s best matching pattern. */
    private fun formatter(skeleton: String): DateTimeFormatter {
        return DateTimeFormatter.ofPattern(
            DateFormat.getBestDateTimePattern(locale, skeleton),
            locale,
        )
    }
}
