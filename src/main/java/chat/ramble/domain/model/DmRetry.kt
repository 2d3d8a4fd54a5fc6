/*
 * Builds the text shown under a DM bubble from its retry status and send state, using countdowns
 * relative to nowMs.
 */
package chat.ramble.domain.model

/** Whether a retry or an ack wait is still pending. */
val DmRetryStatus.isRetrying: Boolean
    get() = nextAttemptAtMs != null || giveUpAtMs != null

/**
 * The status line under a DM bubble. Once retries are exhausted it reports the
 * attempts actually made.
 */
fun dmRetryLine(status: DmRetryStatus?, sendState: SendState, nowMs: Long): String? {
    if (status == null) return null
    val flood = if (status.flooded) " (flood)" else ""
    val progress = "Try ${status.attempts} of ${status.maxAttempts}$flood"
    return when (sendState) {
        // While the message is sent or repeated, a pending retry countdown takes precedence over
        // the ack-wait countdown.
        SendState.SENT, SendState.REPEATED -> when {
            status.nextAttemptAtMs != null ->
                "$progress · next in ${countdown(status.nextAttemptAtMs - nowMs)}"
            status.giveUpAtMs != null ->
                "$progress · waiting for ack ${countdown(status.giveUpAtMs - nowMs)}"
            else -> "Retries stopped after try ${status.attempts} of ${status.maxAttempts}"
        }
        // For a failed message, the line reports only how many attempts were made.
        SendState.FAILED -> if (status.attempts == 1) "Sent once" else "Sent ${status.attempts} times"
        else -> null
    }
}

/** "0:47" — minutes and seconds, rounded up to whole seconds. */
private fun countdown(ms: Long): String {
    // Rounds up to whole seconds: 46,001 ms becomes 47 s and prints "0:47". Past deadlines are
    // clamped to "0:00".
    val totalSeconds = (ms.coerceAtLeast(0) + 999) / 1000
    return "${totalSeconds / 60}:${(totalSeconds % 60).toString().padStart(2, '0')}"
}
