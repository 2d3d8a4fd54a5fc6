/*
 * Works as a suspended one-minute timer. When it ends, a ping row that is still pending becomes
 * timed out and the updated list is published.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.TracerouteStatus
import kotlinx.coroutines.delay

/** Marks the contact's pending ping as timed out after 60 s. */
internal suspend fun expirePendingPing(
    model: ChatViewModel,
    contact: Contact,
) {
    delay(60_000L)
    // Returns quietly if no ping row is recorded for the contact when the minute ends.
    val rowId = model.pendingPingsByContact[contact.id] ?: return
    // A row that already got a reply is no longer PENDING, so idx is -1 and nothing changes.
    val idx = model.mutablePingItems.indexOfFirst { it.id == rowId && it.status == TracerouteStatus.PENDING }
    if (idx >= 0) {
        model.mutablePingItems[idx] =
            model.mutablePingItems[idx].copy(status = TracerouteStatus.TIMED_OUT)
        // Publishes a copy, so observers never hold the list that is changed later.
        model._pingItems.value = model.mutablePingItems.toList()
        model.pendingPingsByContact.remove(contact.id)
    }
}
