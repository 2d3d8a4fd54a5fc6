/*
 * Turns the open channel and the node slots into UI state and runs channel and contact actions
 * against the connected nodes. cacheWhileDisconnected is rebuilt whenever the channel or the slots
 * change, and setCacheWhileDisconnected writes that flag through the shared ChannelPlacement.
 * removeChannel asks the node to drop the slot before deleting local rows, so a refusal leaves
 * everything in place. Failures and prompts go out on shared flows rather than state, so each one
 * is delivered as a single event.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.notification.PendingChatNavigation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatViewModel(
    private val nodeManager: NodeManager,
    private val messageRepository: MessageRepository,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val contactRepository: ContactRepository,
    private val pendingChatNavigation: PendingChatNavigation
) : BaseViewModel() {

    /**
     * With replay 1 and DROP_OLDEST, emit never suspends, and a collector that subscribes late
     * still receives the newest route prompt; older ones are discarded.
     */
    private val _routePromptRequired = MutableSharedFlow<ContactRoutePrompt>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * With no replay and no buffer, emit suspends until every current collector takes the prompt,
     * and a prompt emitted while nothing is collecting is lost.
     */
    private val _connectPromptRequired = MutableSharedFlow<ConnectPrompt>(replay = 0)

    /**
     * The same placement instance serves every cache toggle made from this view model.
     */
    private val placement = ChannelPlacement(nodeManager, channelAssignmentRepository)

    /**
     * The slot values are ignored, but each change to them recomputes the protocol lookup, so the
     * meshcore and meshtastic flags follow node connects and disconnects; until the first combine
     * runs, the default value is exposed.
     */
    val cacheWhileDisconnected: StateFlow<CacheWhileDisconnected> =
        combine(channel, nodeManager.slots) { slot, _ ->
            val protocol = slot?.assignment?.let { nodeManager.getProtocol(it.nodeId) }
            CacheWhileDisconnected(
                isChannel = slot != null,
                isCached = slot?.assignment?.cachedOfflineSource?.isNotBlank() == true,
                hasMeshcore = protocol?.meshcore != null,
                hasMeshtastic = protocol?.meshtastic != null
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, CacheWhileDisconnected())

    // Sets the cached-while-disconnected flag of the channel on the node it is assigned to;
    // an error message returned by the placement is reported on cacheChannelErrors.
    fun setCacheWhileDisconnected(cached: Boolean) {
        launchQuietly("setCacheWhileDisconnected") {
            val current = channel.value?.assignment ?: return@launchQuietly
            // The node is found through the live slots, not the assignment, so a node that isn't
            // in any slot makes the call return silently.
            val slot = nodeManager.slots.value.firstOrNull { it.node?.id == current.nodeId }
            val node = slot?.node ?: return@launchQuietly
            placement.setCached(node, current.id, cached)?.let { _cacheChannelErrors.emit(it) }
        }
    }

    /**
     * A one-slot extra buffer with DROP_OLDEST keeps emit from suspending; if no collector is
     * subscribed, the error is dropped.
     */
    private val _cacheChannelErrors = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val cacheChannelErrors: SharedFlow<String> = _cacheChannelErrors.asSharedFlow()

    // Deletes this channel: if it is assigned to a node slot, the node deletes the slot first
    // (Meshtastic's primary channel, slot 0, can't be removed), then the assignment is dropped.
    // Afterwards its messages and network membership are removed, orphaned channel rows are
    // swept and navigation returns to the network home.
    fun removeChannel() {
        viewModelScope.launch {
            // The channel is read once, so every later step works on the same assignment and
            // conversation even if the channel flow changes meanwhile.
            val snapshot = channel.value ?: return@launch
            snapshot.assignment?.let { assignment ->
                val proto = nodeManager.getProtocol(assignment.nodeId)
                val meshcore = proto?.meshcore
                val meshtastic = proto?.meshtastic
                when {
                    meshcore != null -> {
                        // A false result stops the removal before any local row is touched.
                        if (!meshcore.sendDeleteChannel(assignment.slotIndex)) {
                            _removeChannelErrors.emit("The node rejected the channel removal.")
                            return@launch
                        }
                    }
                    meshtastic != null -> {
                        if (assignment.slotIndex == 0) {
                            _removeChannelErrors.emit("The primary channel can't be removed.")
                            return@launch
                        } else {
                            // Unlike the meshcore branch, the result of this call isn't checked,
                            // so local deletion always follows.
                            meshtastic.sendDeleteChannel(assignment.slotIndex)
                        }
                    }
                    else -> {
                        _removeChannelErrors.emit("Connect the node to remove this channel.")
                        return@launch
                    }
                }
                // The assignment is deleted only after the node step succeeds; a channel with no
                // assignment goes straight to local deletion.
                channelAssignmentRepository.delete(assignment.id)
            }
            val channelId = snapshot.conversation.id
            // Messages and the network link go first, so the channel row is orphaned by the time
            // the sweep runs.
            messageRepository.deleteForChannel(channelId)
            networkChannelRepository.delete(channelId)
            channelRepository.deleteOrphans()
            pendingChatNavigation.requestNetworkHome(snapshot.conversation.networkId)
        }
    }

    private val _removeChannelErrors = MutableSharedFlow<String>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val removeChannelErrors: SharedFlow<String> = _removeChannelErrors.asSharedFlow()

    private suspend fun dispatchContactAction(
        contact: Contact,
        purpose: ContactRoutePurpose,
        onSingle: suspend (ContactRouteCandidate) -> Unit,
        onPicker: () -> Unit
    ) {
        // A single slot snapshot feeds both route resolution and reply-route selection, so the two
        // see the same set of nodes.
        val slots = nodeManager.slots.value
        val presences = contactRepository.getPresences(contact.id)
        when (val resolution = resolveContactRoute(contact, presences, slots)) {
            is ContactRouteResolution.Picker -> {
                // For DMs a reply route, when one is found, is used instead of asking the user.
                val preferred = if (purpose == ContactRoutePurpose.DM)
                    replyRouteFor(contact, resolution.candidates, slots) else null
                if (preferred != null) onSingle(preferred) else {
                    // onPicker runs before the prompt is emitted, so the caller can update its
                    // state before the picker shows.
                    onPicker()
                    _routePromptRequired.emit(
                        ContactRoutePrompt(contact.id, purpose, resolution.candidates)
                    )
                }
            }
            is ContactRouteResolution.ConnectRequired ->
                _connectPromptRequired.emit(
                    ConnectPrompt(contact.id, purpose, resolution.candidate)
                )
            is ContactRouteResolution.Single -> onSingle(resolution.route)
            ContactRouteResolution.None -> {
                // If shortName is null or empty, for example "", the hex user id is used in the
                // log.
                val hint = contact.shortName?.takeIf { it.isNotEmpty() } ?: contact.hexUserId
                logTraceroute(null, "no viable route to $hint (no connected node has presence)")
            }
        }
    }
}
