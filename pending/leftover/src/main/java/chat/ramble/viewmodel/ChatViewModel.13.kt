/*
 * Resends one outgoing message for the chat this view model was built for: a channel when
 * channelId is set, which is checked first, otherwise a direct-message contact, and nothing when
 * both are null. The Meshtastic send goes first, boosted or plain, then MeshCore, and for channels
 * APRS as well. During a boosted resend the message id sits in _boostedMessageIds, added and
 * removed by callbacks. Every failure path and any thrown exception removes the id again.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.ContactRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val channelId: String?,
    private val dmContactId: String?,
    internal val nodeManager: NodeManager,
    internal val contactRepository: ContactRepository,
) : BaseViewModel() {

    /**
     * Ids of messages currently being resent with a boosted Meshtastic coding rate.
     */
    private val _boostedMessageIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Resends an outgoing message over the channel or direct-message route that carries it,
     * using a boosted coding rate when no repeater has relayed the message yet.
     */
    fun resendMessage(messageId: String) {
        // Re-reads the set and retries compareAndSet until no other writer has changed it in
        // between, so concurrent boosts of different messages do not overwrite each other. Because
        // op can run more than once, it must only compute a new set from its argument.
        fun casBoost(op: (Set<String>) -> Set<String>) {
            var cur: Set<String>; do { cur = _boostedMessageIds.value } while (!_boostedMessageIds.compareAndSet(cur, op(cur)))
        }
        viewModelScope.launch {
            try {
                // Works on the current snapshot of messages. An unknown id or an incoming message
                // ends the resend without sending anything.
                val msg = messages.value.find { it.id == messageId } ?: return@launch
                if (!msg.isOutgoing) return@launch
                // Messages that were neither repeated nor delivered are sent as retries.
                val isRetry = msg.sendState != SendState.REPEATED &&
                    msg.sendState != SendState.DELIVERED
                // Only messages no repeater has relayed get a boosted resend.
                val noRelaysYet = msg.relays.isEmpty()

                if (channelId != null) {
                    // A missing channel, slot assignment, node protocol or own contact id aborts
                    // before any protocol sends, so nothing is partially resent.
                    val ch = channel.value ?: return@launch
                    val assignment = ch.assignment ?: return@launch
                    val nodeId = assignment.nodeId
                    val protocol = nodeManager.getProtocol(nodeId) ?: return@launch
                    val senderContactId = getMyContactId(nodeId) ?: return@launch

                    val meshtastic = protocol.meshtastic
                    // This one lambda serves as both the boosted send and the plain send, so both
                    // paths call sendChannelMeshtastic with identical arguments.
                    val send: suspend () -> Unit = { sendChannelMeshtastic(meshtastic, assignment, msg, senderContactId, isRetry) }
                    // Only Meshtastic sends are boosted.
                    if (noRelaysYet && meshtastic != null) {
                        meshtastic.resendWithBoostedCodingRate(
                            onBoosted = { casBoost { it + messageId } },
                            onRestored = { casBoost { it - messageId } },
                            send = send,
                            fallbackSend = { fallbackSend(messageId) },
                        )
                    } else {
                        // Runs when the message already has relays or the node has no Meshtastic
                        // protocol. It leaves _boostedMessageIds unchanged.
                        send()
                    }
                    // MeshCore sends are never boosted.
                    protocol.meshcore?.sendChannelMessage(
                        assignment.slotIndex, msg.body, senderContactId, msg.replyToId,
                    )
                    // Uses the sticky path and no-gate setting as they are at resend time, not the
                    // values the message was first sent with.
                    protocol.aprs?.resendChannel(
                        msg.id,
                        assignment.slotIndex,
                        msg.body,
                        stickyAprsPath.value,
                        msg.replyToId,
                        aprsChannelNoGate.value,
                    )
                } else if (dmContactId != null) {
                    // For an unknown contact, the launch ends quietly.
                    val contact = contactRepository.getById(dmContactId) ?: return@launch
                    if (contact.protocol == NodeProtocol.APRS) {
                        val presences = contactRepository.getPresences(dmContactId)
                        // Only an unambiguous single route is used. Any other resolution result
                        // cancels the resend.
                        val route = (resolveContactRoute(contact, presences, nodeManager.slots.value) as? ContactRouteResolution.Single)?.route
                            ?: return@launch
                        val aprs = nodeManager.getProtocol(route.nodeId)?.aprs ?: return@launch
                        aprs.resend(msg.id, contact.hexUserId, msg.body, stickyAprsPath.value)
                    } else {
                        val slots = nodeManager.slots.value
                        val presences = contactRepository.getPresences(dmContactId)
                        val route = (resolveContactRoute(contact, presences, slots) as? ContactRouteResolution.Single)?.route
                            ?: return@launch
                        val nodeId = route.nodeId
                        val protocol = nodeManager.getProtocol(nodeId) ?: return@launch
                        val senderContactId = getMyContactId(nodeId) ?: return@launch
                        val destId = contact.hexUserId
                        // Parses the hex user id as base 16, for example "1a2b" gives 6699. A
                        // value that is not valid hex becomes 0.
                        val destNodeId = destId.toLongOrNull(16) ?: 0L
                        val meshtastic = protocol.meshtastic
                        val send: suspend () -> Unit = { sendDirectMeshtastic(meshtastic, destId, destNodeId, msg, senderContactId, isRetry) }
                        if (noRelaysYet && meshtastic != null) {
                            meshtastic.resendWithBoostedCodingRate(
                                onBoosted = { casBoost { it + messageId } },
                                onRestored = { casBoost { it - messageId } },
                                send = send,
                                fallbackSend = { fallbackSend(messageId) },
                            )
                        } else {
                            send()
                        }
                        val destPublicKey = contact.publicKey
                        // MeshCore direct messages need the contact's public key. Without one,
                        // only the Meshtastic path runs for this contact.
                        if (protocol.meshcore != null && destPublicKey != null) {
                            protocol.meshcore.sendDirectMessage(
                                destPublicKey,
                                contact.hexUserId,
                                msg.body,
                                senderContactId,
                                msg.replyToId,
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Clear the boost, rethrow.
                casBoost { it - messageId }
                // Rethrowing lets the coroutine finish as cancelled instead of swallowing the
                // cancellation. The id has already been removed from the set, so the bubble does
                // not stay boosted.
                throw e
            } catch (e: Exception) {
                // Non-cancellation failures shouldn't strand a bubble in "boosted".
                casBoost { it - messageId }
            }
        }
    }

}
