/*
 * Attaches a one-shot first-value hook used to time the sources of a network switch.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

/**
 * On the first value this flow emits, marks [label] on [timer] (when not null) and invokes
 * [onFirst] with that value. Later values pass through untouched.
 */
internal fun <T> Flow<T>.timed(
    timer: SwitchTimer?,
    label: String?,
    onFirst: (T) -> Unit = {},
): Flow<T> {
    // This flag is shared by every collection of the returned flow, so mark and onFirst fire once
    // per call to timed.
    var first = true
    return onEach {
        if (first) {
            first = false
            if (label != null) timer?.mark(label)
            onFirst(it)
        }
    }
}
