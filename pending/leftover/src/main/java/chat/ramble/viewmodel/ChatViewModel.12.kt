package chat.ramble.viewmodel

import chat.ramble.connection.ConnectedProtocol
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.util.ContactKeyChange
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Uses the contact repository for lookups and saving, and the debug log for event messages.
 */
class ChatViewModel(
    private val contactRepository: ContactRepository,
    private val debugLog: DebugLogManager,
) : BaseViewModel() {
    /**
     * Exposed read-only as a StateFlow and starts as an empty set.
     */
    val boostedMessageIds: StateFlow<Set<String>> = MutableStateFlow<Set<String>>(emptySet())

    // Adds the contact to the node's protocols and records its presence on the network,
    // unless it is already known there.
    private suspend fun introduceIfNew(
        contact: Contact,
        networkId: String,
        nodeId: String,
        protocol: ConnectedProtocol,
    ) {
        // If this contact already has a presence on this network, the call ends here, with no
        // protocol work and no upsert.
        if (contactRepository.getPresence(contact.id, networkId) != null) return
        try {
            val existing = contactRepository.getByHex(contact.hexUserId)
            // A non-null result is the stored contact that already holds this user id under a
            // different key.
            val conflict = ContactKeyChange.conflicting(contact, existing)
            if (conflict != null) {
                // This user id is already held by another contact with a different key,
                // so it is not added to the node's protocols.
                debugLog.log(
                    nodeId,
                    "",
                    DebugLogEntry.Direction.EVENT,
                    "Introduce contact skipped: ${contact.hexUserId} already held under " +
                        "${conflict.id} with another key",
                )
            } else {
                // Either protocol, both or neither may be connected, and each non-null one
                // receives the contact.
                protocol.meshtastic?.addContactToNode(contact)
                protocol.meshcore?.addContactToNode(contact)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being logged and going
            // on to the upsert.
            throw e
        } catch (e: Exception) {
            // Other failures are only logged, so execution continues to the save below.
            debugLog.log(nodeId, "", DebugLogEntry.Direction.EVENT, "Introduce contact failed: ${e.message}")
        }
        // The stored copy is preferred over the passed contact, so its saved fields are kept; the
        // presence is saved even after a key conflict or a failure.
        val held = contactRepository.getById(contact.id)
        contactRepository.upsert(held ?: contact, ContactNetworkPresence(contact.id, networkId, nodeId))
    }

}
