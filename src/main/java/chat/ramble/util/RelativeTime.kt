package chat.ramble.util

/**
 * A short "time ago" label for [timeMs] as seen at [nowMs], such as "just now", "5m ago", "3h ago"
 * or "2d ago". A time in the future reads as "just now".
 */
fun relativeTime(timeMs: Long, nowMs: Long = currentTimeMs()): String {
    val seconds = (nowMs - timeMs) / 1000L
    return when {
        seconds < 60L -> "just now"
        seconds < 3_600L -> "${seconds / 60L}m ago"
        seconds < 86_400L -> "${seconds / 3_600L}h ago"
        else -> "${seconds / 86_400L}d ago"
    }
}
