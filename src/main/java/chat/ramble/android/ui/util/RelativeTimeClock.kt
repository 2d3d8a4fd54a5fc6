/*
 * Holds one process-wide flow of the current epoch in milliseconds, which composables read to
 * refresh relative timestamps.
 */
package chat.ramble.android.ui.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

// Wall-clock ticker that re-renders [rememberRelativeTime] labels.
// Emits the current epoch every minute; `stateIn` shares one upstream subscription,
// so a single delay loop drives every collector.
internal object RelativeTimeClock {
    /**
     * Main.immediate delivers ticks on the main thread. Nothing cancels this scope, so the loop
     * runs for the life of the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val nowMs: StateFlow<Long> = flow {
        while (true) {
            emit(System.currentTimeMillis())
            // Ticks are spaced 60 seconds from the first emission, not aligned to minute
            // boundaries. A label can therefore lag the real time by up to a minute.
            delay(60_000)
        }
    }.stateIn(scope, SharingStarted.Eagerly, System.currentTimeMillis())
}
