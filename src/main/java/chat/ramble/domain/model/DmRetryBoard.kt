/*
 * Publishes per-row retry statuses as a StateFlow. Each update builds a new map, so collectors see
 * every change.
 */
package chat.ramble.domain.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Live per-bubble retry statuses, keyed by row id. */
class DmRetryBoard {
    private val _status = MutableStateFlow<Map<String, DmRetryStatus>>(emptyMap())
    val status: StateFlow<Map<String, DmRetryStatus>> = _status.asStateFlow()

    fun set(rowId: String, status: DmRetryStatus) {
        _status.update { current ->
            val next = LinkedHashMap(current)
            // Removing before re-inserting moves the row to the end of the insertion order, so the
            // first entries are the ones set longest ago.
            next.remove(rowId)
            next[rowId] = status
            // Cap the board: drop the oldest entry that is no longer retrying.
            if (next.size > MAX_ENTRIES) {
                // At most one entry is dropped, and only one that is not retrying. If every entry
                // is retrying, the map grows past MAX_ENTRIES.
                next.entries.firstOrNull { !it.value.isRetrying }
                    ?.key
                    ?.let(next::remove)
            }
            next
        }
    }

    fun clear(rowId: String) {
        _status.update { it - rowId }
    }

    companion object {
        const val MAX_ENTRIES = 200
    }
}
