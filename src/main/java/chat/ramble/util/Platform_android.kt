/*
 * Android implementations of the platform functions: the clock, UUIDs and time formatting through
 * shared top-level formatters. It also builds day labels and finds local midnight in the system
 * time zone.
 */
package chat.ramble.util

fun isAndroid(): Boolean = true
fun currentTimeMs(): Long = System.currentTimeMillis()
fun generateUuid(): String = java.util.UUID.randomUUID().toString()
/**
 * The locale is fixed when this formatter is created, so later locale changes do not affect the
 * HH:mm:ss or short-time output.
 */
private val hhmmssFormatter = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
fun formatTimeHHMMSS(epochMs: Long): String =
  synchronized(hhmmssFormatter) { hhmmssFormatter.format(java.util.Date(epochMs)) }

private val shortTimeFormatter = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
fun formatTimeShort(epochMs: Long): String =
  synchronized(shortTimeFormatter) { shortTimeFormatter.format(java.util.Date(epochMs)) }

/** Formatters for the current locale; rebuilt when the default locale changes. */
@Volatile
private var dayLabelFormatters: DayLabelFormatters? = null

/** Day divider label, with the year only when it differs from the current one. */
fun formatDayLabel(epochMs: Long): String {
  val zone = java.time.ZoneId.systemDefault()
  val date = java.time.Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate()
  val locale = java.util.Locale.getDefault()
  // The cached formatters are reused only while their locale equals the current default; otherwise
  // new ones are built and stored.
  val cached = dayLabelFormatters?.takeIf { it.locale == locale }
  val formatters =
    cached ?: DayLabelFormatters(locale).also { dayLabelFormatters = it }
  // The date's year is compared with today's year in the same zone, so a date from this year omits
  // the year and any other date includes it.
  val sameYear = date.year == java.time.LocalDate.now(zone).year
  return (if (sameYear) formatters.sameYear else formatters.withYear).format(date)
}

fun startOfLocalDayMs(epochMs: Long): Long {
  val zone = java.time.ZoneId.systemDefault()
  val date = java.time.Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate()
  // atStartOfDay(zone) gives the first valid instant of the date, so the result stays correct on
  // days when a clock change skips midnight.
  return date.atStartOfDay(zone).toInstant().toEpochMilli()
}
