/*
 * Backs a chat screen: it derives a connected flag from the node manager's slots, marks messages
 * read and sends adverts and positions through whichever protocols the chosen node offers. Every
 * action runs in a coroutine, and failures other than cancellation are swallowed. APRS failures
 * are the exception and surface on aprsActionErrors. Read marks are written on a shared scope that
 * outlives the view model, while the new-messages flag is updated on viewModelScope. Both steps
 * use the id list after duplicateRuns has expanded it.
 */
package chat.ramble.viewmodel

import androidx.lifecycle.SavedStateHandle
import chat.ramble.connection.NodeManager
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.repository.MessageRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class ChatViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val nodeManager: NodeManager,
    savedStateHandle: SavedStateHandle,
    private val debugLog: DebugLogManager
) : BaseViewModel() {

    /**
     * The SupervisorJob keeps one failed launch from cancelling the others.
     */
    companion object {
        /** Shared across instances; not cancelled together with the view model. */
        private val readMarkScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    }

    /**
     * Read from saved state under "channelId"; when it is null, adverts are never sent.
     */
    private val channelId: String? = savedStateHandle["channelId"]

    /** Incoming messages beyond this count have not yet been acknowledged by the user. */
    var lastSeenCount: Int = 0

    /**
     * True while at least one slot is connected, so an empty slot list gives false; the upstream
     * stays active for 5000 ms after the last collector leaves.
     */
    val isConnected: StateFlow<Boolean> =
        nodeManager.slots.map { slots -> slots.any { it.isConnected } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * In the code shown this flag is only ever cleared, by markVisible.
     */
    private val _hasNewMessages = MutableStateFlow(false)

    /** Extra ids that [markVisible] marks together with a given message id. */
    @Volatile
    private var duplicateRuns: Map<String, List<String>> = emptyMap()

    /** Emits a user-facing message when an APRS action fails. */
    private val _aprsActionErrors = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val aprsActionErrors: SharedFlow<String> = _aprsActionErrors

    fun sendAdvert() = broadcastAdvert(localOnly = false)
    fun sendLocalAdvert() = broadcastAdvert(localOnly = true)

    /**
     * Sends through every protocol the node has, so more than one may send. The node must come
     * from the channel's assignment and also sit in a slot.
     */
    private fun broadcastAdvert(localOnly: Boolean) {
        if (channelId == null) return
        viewModelScope.launch {
            try {
                // If any lookup comes back null, the coroutine returns without sending or
                // reporting.
                val slot = channel.value ?: return@launch
                val assignment = slot.assignment ?: return@launch
                val nodeId = assignment.nodeId
                val protocol = nodeManager.getProtocol(nodeId) ?: return@launch
                val connection = nodeManager.slots.value
                    .firstOrNull { it.node?.id == nodeId } ?: return@launch
                val node = connection.node ?: return@launch
                // Passes 0 as the last argument for local sends and null otherwise.
                protocol.meshtastic?.broadcastNodeInfo(
                    node.shortName,
                    node.longName,
                    assignment.slotIndex,
                    if (localOnly) 0 else null
                )
                protocol.meshcore?.broadcastAdvert(node.shortName, !localOnly)
                protocol.aprs?.sendStatus(localOnly)
                    ?.onFailure { _aprsActionErrors.tryEmit(it.message ?: "Not sent") }
            } catch (e: CancellationException) {
                // Rethrown so cancellation proceeds normally; any other exception is ignored.
                throw e
            } catch (_: Exception) { }
        }
    }

    /**
     * Marks all messages in [messageIds] as read in the repository and clears the
     * new-messages flag once no other message is left unread.
     *
     * Ids with an entry in [duplicateRuns] are expanded to include that whole run.
     */
    fun markVisible(messageIds: List<String>) {
        // For example, ids ["a"] with duplicateRuns {"a": ["b","c"]} become ["a","b","c"]; ids are
        // not deduplicated.
        val expanded = if (duplicateRuns.isNotEmpty()) {
            messageIds + messageIds.flatMap { duplicateRuns[it] ?: emptyList() }
        } else {
            messageIds
        }
        // Runs on readMarkScope so the write still completes after the view model is cleared.
        readMarkScope.launch {
            try {
                messageRepository.markReadBatch(expanded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                debugLog.log("", "", DebugLogEntry.Direction.EVENT, "markReadBatch failed: ${e.message}")
            }
        }
        viewModelScope.launch {
            // This snapshot may predate the repository write, so ids in markedSet count as read.
            val messages = messages.value
            // Counts incoming messages only; with 7 incoming and 3 outgoing the result is 7.
            lastSeenCount = messages.count { !it.isOutgoing }
            val markedSet = expanded.toSet()
            val hasUnread = messages.any { msg ->
                !msg.isRead && !markedSet.contains(msg.id)
            }
            if (!hasUnread) _hasNewMessages.value = false
        }
    }

    /**
     * Sends one position via the node behind the current channel, else the connected node
     * the DM contact was last heard on, else the first connected node.
     *
     * On a node with APRS the position goes out through APRS. Otherwise the flood variant
     * falls back to [NodeManager.floodPosition] and the local variant does nothing.
     */
    fun sendFloodPosition() = sendPosition(localOnly = false)
    fun sendLocalPosition() = sendPosition(localOnly = true)

    private fun sendPosition(localOnly: Boolean) {
        viewModelScope.launch {
            try {
                val slot = channel.value
                val dm = dmContact.value
                val connected = nodeManager.slots.value
                // The channel's node is used even if it is disconnected. The DM node is used only
                // when it is connected, and after that the first connected slot.
                val nodeId = slot?.assignment?.nodeId
                    ?: dm?.lastDmNodeId?.takeIf { id ->
                        connected.any { it.node?.id == id && it.isConnected }
                    }
                    ?: connected.firstOrNull { it.isConnected }?.node?.id
                    ?: return@launch
                // A missing protocol is treated like a node without APRS.
                val aprs = nodeManager.getProtocol(nodeId)?.aprs
                if (aprs != null) {
                    aprs.sendPosition(localOnly)
                        .onFailure { _aprsActionErrors.tryEmit(it.message ?: "Not sent") }
                } else if (!localOnly) {
                    // No APRS on this node: only the flood variant has a fallback.
                    nodeManager.floodPosition(nodeId)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation proceeds normally; any other exception is ignored.
                throw e
            } catch (_: Exception) { }
        }
    }

}
