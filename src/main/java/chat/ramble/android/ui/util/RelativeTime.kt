/*
 * Composables that subscribe to the shared clock, so each caller recomposes on every tick and
 * re-derives its value from the latest epoch.
 */
package chat.ramble.android.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import chat.ramble.util.relativeTime

/**
 * A tick-driven "time ago" string: a once-per-minute wall clock combined with
 * [chat.ramble.util.relativeTime], so a timestamp keeps updating while on screen instead
 * of sticking at its first-composition value.
 */
@Composable
fun rememberRelativeTime(timeMs: Long): String {
    val now by RelativeTimeClock.nowMs.collectAsState()
    // Keyed on both inputs, the string is rebuilt only when the timestamp changes or a tick
    // arrives, about once a minute.
    return remember(timeMs, now) { relativeTime(timeMs, now) }
}

/**
 * A minute-resolution, self-updating epoch.
 */
@Composable
fun rememberNowMs(): Long = RelativeTimeClock.nowMs.collectAsState().value
