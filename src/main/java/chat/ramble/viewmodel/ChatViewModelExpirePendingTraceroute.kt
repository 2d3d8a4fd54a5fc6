/*
 * Works as a suspended 90-second timer. When it ends, a traceroute row that is still pending
 * becomes timed out and the updated list is published.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.TracerouteStatus
import kotlinx.coroutines.delay

/** Marks the contact's pending traceroute as timed out after 90 s. */
internal suspend fun expirePendingTraceroute(
    model: ChatViewModel,
    contact: Contact,
) {
    delay(90_000L)
    // Returns quietly if no outbound traceroute is recorded for the contact when the timer ends.
    val rowId = model.pendingOutboundByContact[contact.id] ?: return
    // A row that already resolved is no longer PENDING, so idx is -1 and nothing changes.
    val idx = model.mutableTracerouteItems.indexOfFirst { it.id == rowId && it.status == TracerouteStatus.PENDING }
    if (idx >= 0) {
        model.mutableTracerouteItems[idx] =
            model.mutableTracerouteItems[idx].copy(status = TracerouteStatus.TIMED_OUT)
        // Publishes a copy, so observers never hold the list that is changed later.
        model._tracerouteItems.value = model.mutableTracerouteItems.toList()
        model.pendingOutboundByContact.remove(contact.id)
    }
}
