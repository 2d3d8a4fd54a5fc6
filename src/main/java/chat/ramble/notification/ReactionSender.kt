/*
 * Sends an emoji reaction to a message without blocking the caller, by launching a coroutine on
 * the injected scope. The coroutine resolves one target node, derives the sender id that node
 * reports, and hands the reaction to every protocol handler the node's handle exposes. The live
 * slot list from NodeManager is read fresh at each step rather than cached. Any failure drops the
 * reaction quietly, except coroutine cancellation.
 */
package chat.ramble.notification

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a reaction on the radio, choosing the target node as follows:
 *   1. Prefer the channel's assigned node if its slot is connected.
 *   2. For DMs, use the contact's last DM node.
 *   3. Fall back to any connected slot.
 */
class ReactionSender(
    private val nodeManager: NodeManager,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val contactRepository: ContactRepository,
    private val scope: CoroutineScope,
) {
    fun send(messageId: String, emoji: String, channelId: String?, dmContactId: String?) {
        scope.launch {
            try {
                val channel = channelId?.let { networkChannelRepository.getById(it) }
                val channelAssignment =
                    channel
                        ?.let { ch ->
                            val slots = nodeManager.slots.value
                            // The first assignment wins if its node sits in a connected slot on
                            // the channel's own network. An assignment whose node is offline, or
                            // on another network, is skipped.
                            channelAssignmentRepository.getAll().firstOrNull { assign ->
                                assign.channelId == ch.channelId &&
                                    slots
                                        .any { it.node?.id == assign.nodeId && it.node?.networkId == ch.networkId && it.isConnected }
                            }
                        }

                var targetNodeId: String? = channelAssignment?.nodeId
                // This is reached only when no assignment matched. A contact with no lastDmNodeId
                // leaves the target null, so the next step runs.
                if (targetNodeId == null && dmContactId != null) {
                    targetNodeId = contactRepository.getById(dmContactId)?.lastDmNodeId
                }
                if (targetNodeId == null) {
                    // "Any connected slot" means the first connected slot in slot-list order.
                    targetNodeId = nodeManager.slots.value.firstOrNull { it.isConnected }?.node?.id
                }
                // When no node is found, the reaction is dropped without notice.
                val nodeId = targetNodeId ?: return@launch

                val handle = nodeManager.getProtocol(nodeId) ?: return@launch
                // The slot is matched by node id only, so a slot chosen through the DM path is
                // used here even if it is not connected.
                val slot =
                    nodeManager.slots.value.find { it.node?.id == nodeId }
                        ?: return@launch
                val nodeEntity = slot.node ?: return@launch

                // "nodeId:local" when the node has no hex id, else the canonical
                // contact id with a provisional-hash fallback.
                val fromId =
                    if (nodeEntity.hexId.isEmpty()) {
                        "$nodeId:local"
                    } else {
                        contactRepository.findIdByHex(nodeEntity.hexId, nodeEntity.protocol)
                            ?: Contact.provisionalMeshtasticId(nodeEntity.hexId)
                    }
                handle.meshtastic?.sendReaction(
                    replyId = messageId,
                    emoji = emoji,
                    fromId = fromId,
                    slotIndex = channelAssignment?.slotIndex ?: 0,
                )
                // The handlers are not exclusive: every non-null one sends. The APRS call takes no
                // fromId.
                handle.meshcore?.sendReaction(
                    messageId = messageId,
                    emoji = emoji,
                    fromContactId = fromId,
                )
                handle.aprs?.sendReaction(
                    replyId = messageId,
                    emoji = emoji,
                )
            } catch (e: CancellationException) {
                // This is rethrown so cancellation still reaches the scope. Otherwise the generic
                // catch below would swallow it.
                throw e
            } catch (e: Exception) {
                // Failures while sending a reaction are ignored.
            }
        }
    }
}
