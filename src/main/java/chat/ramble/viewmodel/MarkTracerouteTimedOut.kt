/*
 * Edits the shared mutable item list in place, then publishes a copied list to _tracerouteItems.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.TracerouteStatus
import kotlinx.coroutines.delay

/**
 * Suspends for [waitMs], then marks the matching PENDING traceroute item
 * as TIMED_OUT. No-op if no item with that id is still pending.
 */
internal suspend fun ChatViewModel.markTracerouteTimedOut(waitMs: Long, itemId: String) {
    // A negative waitMs counts as zero, so the check runs at once.
    delay(waitMs.coerceAtLeast(0))
    val idx = mutableTracerouteItems.indexOfFirst {
        it.id == itemId && it.status == TracerouteStatus.PENDING
    }
    if (idx >= 0) {
        mutableTracerouteItems[idx] = mutableTracerouteItems[idx].copy(status = TracerouteStatus.TIMED_OUT)
        _tracerouteItems.value = mutableTracerouteItems.toList()
    }
}
