/*
 * Gives ViewModels a main-thread coroutine scope whose children fail independently, and a launcher
 * that logs failures instead of crashing. Callers must invoke onCleared to end every coroutine
 * started here.
 */
package chat.ramble.viewmodel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Shared base for ViewModels.
 *
 * Owns a [CoroutineScope] backed by [SupervisorJob] + [Dispatchers.Main],
 * which is cancelled in [onCleared].
 */
public open class BaseViewModel {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings or the scope itself.
     */
    protected val viewModelScope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /** Runs [block] in [viewModelScope]; failures other than cancellation are printed, not rethrown. */
    protected fun launchQuietly(what: String, block: suspend () -> Unit): Job =
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from onCleared still stops the coroutine instead
                // of being logged as a failure.
                throw e
            } catch (e: Exception) {
                println("$what failed: ${e.message}")
            }
        }

    public open fun onCleared() {
        viewModelScope.cancel()
    }
}
