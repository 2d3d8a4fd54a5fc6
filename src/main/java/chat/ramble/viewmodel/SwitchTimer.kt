/*
 * Times a screen switch: mark records each label's elapsed time since construction, and summary
 * reports the total, measured from the tap when tapMs is given, plus the gaps slowest first.
 */
package chat.ramble.viewmodel

import chat.ramble.util.Lock
import chat.ramble.util.currentTimeMs

/**
 * Screen-switch timing. Carries an optional tap timestamp, collects labelled
 * first-value gaps relative to its start, and builds one summary: the absolute
 * duration (after the tap when known), the selection step, and the gaps sorted
 * from slowest to fastest.
 */
internal class SwitchTimer(val tapMs: Long?) {
    val startMs = currentTimeMs()
    private val lock = Lock()
    /**
     * Guarded by lock because mark and summary both touch it.
     */
    private val firsts = ArrayList<Pair<String, Long>>()

    fun mark(label: String) {
        lock.lock()
        try {
            firsts.add(label to (currentTimeMs() - startMs))
        } finally {
            lock.unlock()
        }
    }

    fun summary(what: String): String {
        val settled = currentTimeMs()
        // With a tap at 1,000, start at 1,040 and settling at 1,300, this reads "300 ms after tap
        // (selection 40 ms)".
        val range = tapMs?.let { "${settled - it} ms after tap (selection ${startMs - it} ms)" }
            ?: "${settled - startMs} ms"
        lock.lock()
        val sorted = try {
            firsts.sortedByDescending { it.second }
        } finally {
            lock.unlock()
        }
        val gaps = sorted.joinToString(", ") { (label, ms) -> "$label $ms" }
        return "$what: $range; first values (ms): $gaps"
    }
}
