/*
 * Sends an emoji reaction to a message from a chat screen: it picks a connected node to carry it,
 * gets that node's protocol handlers and the user's own contact id, then sends through each
 * protocol handler present. Every early exit and thrown exception is written to the debug log by
 * logReactionFailure, so a dropped reaction leaves a trace instead of an error for the caller.
 * Only APRS failures also reach the UI, through _aprsActionErrors.
 */
package chat.ramble.viewmodel

import androidx.lifecycle.SavedStateHandle
import chat.ramble.connection.NodeManager
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.repository.ContactRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    savedStateHandle: SavedStateHandle,
    private val nodeManager: NodeManager,
    private val contactRepository: ContactRepository,
    private val debugLog: DebugLogManager,
) : BaseViewModel() {

    /**
     * A non-null value means a channel chat whose node comes from the channel assignment; null
     * means a direct message routed through dmContact.
     */
    private val channelId: String?
    val isConnected: StateFlow<Boolean>
    /**
     * Carries APRS reaction error text for the UI; tryEmit never suspends, so it can be called
     * from the failure callback.
     */
    private val _aprsActionErrors: MutableSharedFlow<String>

    /**
     * Returns at once; the outcome shows only in the debug log or the APRS error flow.
     */
    fun sendReaction(messageId: String, emoji: String) {
        viewModelScope.launch {
            try {
                // Resolve the destination node: the channel's assignment, or the
                // resolved route for a DM. With no DM contact at all, fall back to
                // any connected node.
                val nodeId = (if (channelId != null) channel.value?.assignment?.nodeId
                else {
                    val contact = dmContact.value
                    // With no contact, the first connected slot's node is used; if no slot is
                    // connected this is null and the reaction is logged as dropped.
                    if (contact == null) nodeManager.slots.value.firstOrNull { it.isConnected }?.node?.id
                    else {
                        val connectedSlots = nodeManager.slots.value
                        val presences = contactRepository.getPresences(contact.id)
                        // Picker takes the first connected candidate; ConnectRequired and None
                        // give null, so the reaction is dropped rather than starting a connection.
                        when (val resolution = resolveContactRoute(contact, presences, connectedSlots)) {
                            is ContactRouteResolution.Single -> resolution.route.nodeId
                            is ContactRouteResolution.Picker -> resolution.candidates.firstOrNull { it.isConnected }?.nodeId
                            is ContactRouteResolution.ConnectRequired -> null
                            ContactRouteResolution.None -> null
                        }
                    }
                }) ?: run {
                    logReactionFailure(null, messageId, emoji, "no viable route to recipient")
                    // Ends only this coroutine; the caller is never told.
                    return@launch
                }
                val protocol = nodeManager.getProtocol(nodeId) ?: run {
                    logReactionFailure(nodeId, messageId, emoji, "no protocol for node")
                    return@launch
                }
                val myContactId = getMyContactId(nodeId) ?: run {
                    logReactionFailure(nodeId, messageId, emoji, "my contact id unknown")
                    return@launch
                }

                // Falls back to slot 0 when there is no channel assignment, as in a direct
                // message.
                val slotIdx = channel.value?.assignment?.slotIndex ?: 0
                val node = nodeManager.slots.value
                    .firstOrNull { it.node?.id == nodeId }?.node
                // Logged before sending, so an outgoing entry appears even if a send then fails;
                // takeLast(20) keeps the id short, and ids under 20 characters stay whole.
                debugLog.log(
                    nodeId, node?.shortName ?: "",
                    DebugLogEntry.Direction.OUT,
                    "reaction $emoji → ${messageId.takeLast(20)}"
                )
                // The protocol checks are independent, so a protocol object with several handlers
                // sends the reaction through each of them.
                if (protocol.meshtastic != null) {
                    protocol.meshtastic.sendReaction(
                        toReplyId = messageId,
                        emoji = emoji,
                        myContactId = myContactId,
                        slotIndex = slotIdx
                    )
                }
                if (protocol.meshcore != null) {
                    protocol.meshcore.sendReaction(
                        toReplyId = messageId,
                        emoji = emoji,
                        targetNodeId = myContactId,
                    )
                }
                // Only the APRS send returns a Result here; on failure it is both logged and shown
                // to the user.
                protocol.aprs?.sendReaction(messageId, emoji)?.onFailure { err ->
                    logReactionFailure(
                        nodeId = nodeId,
                        messageId = messageId,
                        emoji = emoji,
                        reason = err.message ?: "not sent",
                    )
                    _aprsActionErrors.tryEmit(err.message ?: "Reaction not sent")
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so cancellation of the scope ends the coroutine normally and is not
                // logged as a dropped reaction.
                throw e
            } catch (e: Exception) {
                // The resolved node id is out of scope here, so the entry is filed under the
                // "(reaction)" label.
                logReactionFailure(
                    nodeId = null,
                    messageId = messageId,
                    emoji = emoji,
                    reason = "exception: ${e.message ?: e::class.simpleName}",
                )
            }
        }
    }

    private fun logReactionFailure(
        nodeId: String?,
        messageId: String,
        emoji: String,
        reason: String,
    ) {
        // The short name is left blank when nodeId is null or no slot holds that node.
        val node = nodeId?.let { id ->
            nodeManager.slots.value.firstOrNull { it.node?.id == id }?.node
        }
        debugLog.log(
            nodeId ?: "(reaction)",
            node?.shortName ?: "",
            DebugLogEntry.Direction.OUT,
            "reaction $emoji → ${messageId.takeLast(20)} dropped: $reason"
        )
    }

}
