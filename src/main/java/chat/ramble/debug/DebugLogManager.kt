/*
 * Collects debug entries in a capped list guarded by a lock and publishes copies of that list
 * through a StateFlow. Logging must be enabled first, because log drops every call while disabled.
 * Each append evicts the oldest entry once 500 are held, and a copy is published only on every
 * tenth append, so flush must be called to expose a partial batch. Disabling clears both the
 * buffer and the published list. Text export reads only the published copy, so entries not yet
 * flushed are missing from it.
 */
package chat.ramble.debug

import chat.ramble.util.Lock
import chat.ramble.util.currentTimeMs
import chat.ramble.util.formatTimeHHMMSS

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Node-aware debug log.
 *
 * A bounded ring buffer behind a [Lock]. Producers call [log]; observers
 * see a published snapshot that is coalesced so bursts don't flood them.
 *
 * Snapshot publishing:
 *  - A snapshot is published once COALESCE_THRESHOLD entries have
 *    accumulated since the last one.
 *  - [flush] forces a snapshot so observers see the tail.
 */
class DebugLogManager {

    companion object {
        /**
         * Once the buffer is full, each new entry evicts the oldest, so it never holds more than
         * this many.
         */
        private const val MAX_ENTRIES = 500
        // Publish a fresh snapshot after this many entries have accumulated,
        // OR when flush() is called.
        private const val COALESCE_THRESHOLD = 10
    }

    private val lock = Lock()
    private val buffer = ArrayList<DebugLogEntry>(MAX_ENTRIES)
    /**
     * Never reset by clear, so seq values keep rising across clears within one manager.
     */
    private var nextSeq: Long = 0L
    /**
     * Appends since the last published copy; for example, calls one through nine stay invisible to
     * observers and the tenth publishes all of them.
     */
    private var pendingCount: Int = 0
    /**
     * Set and reset together with pendingCount, so flush can skip publishing when nothing changed.
     */
    private var dirty: Boolean = false

    private val _entries = MutableStateFlow<List<DebugLogEntry>>(emptyList())
    val entries: StateFlow<List<DebugLogEntry>> = _entries.asStateFlow()

    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    fun setEnabled(on: Boolean) {
        _enabled.value = on
        if (!on) clear()
    }

    fun log(
        nodeId: String,
        nodeShortName: String,
        direction: DebugLogEntry.Direction,
        summary: String,
        detail: String? = null,
    ) {
        // Checked before taking the lock, so disabled logging neither locks nor allocates an
        // entry.
        if (!_enabled.value) return
        val now = currentTimeMs()
        lock.lock()
        try {
            val entry = DebugLogEntry(now, nodeId, nodeShortName, direction, summary, detail, nextSeq++)
            if (buffer.size >= MAX_ENTRIES) buffer.removeAt(0)
            buffer.add(entry)
            pendingCount += 1
            dirty = true
            // Coalesce: publish once threshold is hit since last snapshot.
            if (pendingCount >= COALESCE_THRESHOLD) {
                publishSnapshotLocked()
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Publish the latest snapshot so observers see the tail of a burst.
     * Cheap if nothing is pending (no-op).
     */
    fun flush() {
        lock.lock()
        try {
            if (dirty) publishSnapshotLocked()
        } finally {
            lock.unlock()
        }
    }

    private fun publishSnapshotLocked() {
        // Publishes a copy, so later appends or evictions never alter a list observers already
        // hold; callers must hold the lock.
        _entries.value = ArrayList(buffer)
        pendingCount = 0
        dirty = false
    }

    fun clear() {
        lock.lock()
        try {
            buffer.clear()
            pendingCount = 0
            dirty = false
        } finally {
            lock.unlock()
        }
        // Emptied here because clear also resets dirty, so a following flush would not publish an
        // empty list.
        _entries.value = emptyList()
    }

    /**
     * Dump the published snapshot to a single shareable text string.
     */
    fun exportAsText(): String {
        // Reads the published copy, not the buffer, so call flush first to include the newest
        // entries.
        val snapshot = _entries.value
        if (snapshot.isEmpty()) return "(empty debug log)"
        return snapshot.joinToString("\n") { e ->
            val t = formatTimeHHMMSS(e.timestampMs)
            val dir = when (e.direction) {
                DebugLogEntry.Direction.IN -> "\u25C0"
                DebugLogEntry.Direction.OUT -> "\u25B6"
                DebugLogEntry.Direction.EVENT -> "\u25CF"
            }
            // The bracketed short name is omitted when empty, and detail goes on its own indented
            // line after the summary.
            val node = if (e.nodeShortName.isNotEmpty()) "[${e.nodeShortName}] " else ""
            val det = if (e.detail != null) "\n    ${e.detail}" else ""
            "$t $dir $node${e.summary}$det"
        }
    }
}
