/*
 * Index 0 gets a zero timeout and passes at once. With timeoutMs 100, values at 0 and 10 ms emit
 * at 0 and 110 ms.
 */
package chat.ramble.persistence

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.withIndex

/**
 * Passes the first emission through immediately, then debounces later emissions by [timeoutMs].
 */
fun <T> Flow<T>.debounceAfterFirst(timeoutMs: Long): Flow<T> {
    val debounced = withIndex().debounce { indexedValue ->
        if (indexedValue.index == 0) 0L else timeoutMs
    }
    // Strips the index wrapper so callers see plain values.
    return flow {
        debounced.collect { indexedValue ->
            emit(indexedValue.value)
        }
    }
}
