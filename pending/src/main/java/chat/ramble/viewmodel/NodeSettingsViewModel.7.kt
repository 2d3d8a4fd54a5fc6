/*
 * Backs a node's settings screen by turning the selected node into a live list of its channel
 * assignments and writing channel changes to the node's slots. Each write clears the shared error
 * flow first. It sets a message when validation, the connection lookup or the node's write fails,
 * so only the latest failure shows. Primary changes read the cached channel list and swap the
 * chosen channel into slot 0. applyChannels is guarded by a busy flag.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelInput
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshcore.MeshCoreProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class NodeSettingsViewModel(
    private val nodeManager: NodeManager,
    private val slot: StateFlow<ConnectionSlot?>,
    val node: StateFlow<Node?>,
    private val placement: ChannelPlacement,
    private val channelRepository: ChannelRepository
) : BaseViewModel() {

    /** The channels on this node, each assignment paired with its channel. */
    private val channels: StateFlow<List<ChannelSlot>> = node.flatMapLatest { n ->
        if (n == null) {
            // With no node selected the list is empty, and flatMapLatest drops the previous node's
            // stream, so switching nodes never mixes their channels.
            flowOf(emptyList())
        } else {
            // Assignments whose channel is null are dropped. The list stays empty until the
            // repository first emits, and that empty list is what setPrimaryNow sees before then.
            channelRepository.observeNodeChannels(n.id).map { assigned ->
                assigned.mapNotNull { (assignment, channel) ->
                    channel?.let { ChannelSlot(assignment, it) }
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Set when a channel write fails; null when there is no error. */
    private val _channelWriteError = MutableStateFlow<String?>(null)
    val channelWriteError: StateFlow<String?> = _channelWriteError.asStateFlow()

    /**
     * True only when the slot's protocol is a MeshCoreProtocol and the node is recorded as
     * MESHCORE; a null slot, protocol or node gives false.
     */
    val channelWatch: StateFlow<Boolean> = combine(slot, node) { s, n ->
        val proto = s?.protocol
        val meshcore = proto as? MeshCoreProtocol
        val isMeshcore = n?.protocol == NodeProtocol.MESHCORE
        meshcore != null && isMeshcore
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Uses the same test and the same two flows as channelWatch.
     */
    val liveChannels: StateFlow<Boolean> = combine(slot, node) { s, n ->
        val proto = s?.protocol
        val meshcore = proto as? MeshCoreProtocol
        val isMeshcore = n?.protocol == NodeProtocol.MESHCORE
        meshcore != null && isMeshcore
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Whether [applyChannels] is running; a second call while it runs is ignored. */
    private val _channelsApplying = MutableStateFlow(false)
    val channelsApplying: StateFlow<Boolean> = _channelsApplying.asStateFlow()

    /** Parses [hex] as a MeshCore channel key, or returns null if it isn't one. */
    fun meshcoreKeyBytesOrNull(hex: String): ByteArray? = ChannelInput.keyBytesOrNull(hex)

    /** Clears the last channel-write error. */
    fun clearChannelWriteError() {
        _channelWriteError.value = null
    }

    /**
     * Validates [name] and [keyHex] as a MeshCore channel and, if accepted, writes
     * it to [slotIndex].
     */
    fun setMeshcoreChannelAt(slotIndex: Int, name: String, keyHex: String) {
        viewModelScope.launch {
            // Cleared before the node check, so a stale message never outlives a new attempt, even
            // one that stops because no node is selected.
            _channelWriteError.value = null
            val n = node.value ?: return@launch

            val validated = ChannelInput.validateMeshcore(name, keyHex)
            when (validated) {
                is ChannelInput.Result.Invalid -> {
                    _channelWriteError.value = validated.message
                }
                is ChannelInput.Result.Ok -> {
                    // The connection is looked up by node id on every write, so a node that has
                    // since disconnected gets the connect message instead of a write.
                    val protocol = nodeManager.getProtocol(n.id)
                    val meshcore = protocol?.meshcore
                    if (meshcore == null) {
                        _channelWriteError.value = "Connect the node to edit channels."
                        return@launch
                    }

                    // A false return means the node refused the write.
                    if (!meshcore.sendSetChannel(slotIndex, validated.name, validated.psk!!)) {
                        _channelWriteError.value = "The node rejected the channel write."
                    }
                }
            }
        }
    }
    // ============================== CACHED / PRIMARY CHANNEL MANAGEMENT =========================================

    /** Sets whether the channel assignment [assignmentId] is cached. */
    fun setCached(assignmentId: String, cached: Boolean) {
        launchQuietly("setCached") { setCachedNow(assignmentId, cached) }
    }

    private suspend fun setCachedNow(assignmentId: String, cached: Boolean) {
        _channelWriteError.value = null
        val n = node.value ?: return
        // placement.setCached returns a message on refusal and null on success; only a message is
        // shown.
        val reason = placement.setCached(n, assignmentId, cached)
        if (reason != null) _channelWriteError.value = reason
    }

    /** Makes the channel of assignment [assignmentId] this node's primary (slot 0). */
    fun setPrimary(assignmentId: String) {
        launchQuietly("setPrimary") { setPrimaryNow(assignmentId) }
    }

    private suspend fun setPrimaryNow(assignmentId: String) {
        _channelWriteError.value = null
        val n = node.value ?: return
        // Reads the cached snapshot, so an assignment the repository hasn't emitted yet makes this
        // return without writing.
        val current = channels.value

        val selected = current.firstOrNull { it.assignment.id == assignmentId } ?: return
        val oldIndex = selected.assignment.slotIndex
        if (oldIndex == 0) return // already primary, nothing to do
        // Null when nothing sits in slot 0; then only the selected channel is written.
        val primary = current.firstOrNull { it.assignment.slotIndex == 0 }

        when (n.protocol) {
            NodeProtocol.MESHTASTIC -> {
                // For example, choosing the channel in slot 3 writes the current primary into slot
                // 3 and then the chosen channel into slot 0. The old primary goes first so its
                // copy exists before slot 0 is overwritten.
                if (primary != null) writeChannelAt(oldIndex, primary.channel.name, primary.channel.psk)
                writeChannelAt(0, selected.channel.name, selected.channel.psk)
            }
            NodeProtocol.MESHCORE -> {
                val protocol = nodeManager.getProtocol(n.id)
                val meshcore = protocol?.meshcore
                if (meshcore == null) {
                    _channelWriteError.value =
                        "Connect the node to change its primary channel."
                    return
                }
                val primaryPsk = selected.channel.psk
                // A MeshCore channel is written only with its key, so a chosen channel with no psk
                // leaves every slot unchanged and sets no error.
                if (primaryPsk == null) return
                val priorPrimary = primary
                val priorPsk = priorPrimary?.channel?.psk
                // Move the old primary into the freed slot only when it has a key.
                if (priorPrimary != null && priorPsk != null) {
                    val okOld = meshcore.sendSetChannel(
                        oldIndex,
                        priorPrimary.channel.name,
                        priorPsk
                    )
                    // Returning here leaves slot 0 untouched, so the old primary is never
                    // overwritten without a copy in the freed slot.
                    if (!okOld) {
                        _channelWriteError.value = "The node rejected the channel write."
                        return
                    }
                }
                val okNew = meshcore.sendSetChannel(
                    0,
                    selected.channel.name,
                    primaryPsk
                )
                if (!okNew) _channelWriteError.value = "The node rejected the channel write."
            }
            // APRS nodes have no channel slots to rearrange.
            NodeProtocol.APRS -> Unit
        }
    }

    /**
     * Applies [keptChannelIds] and [primaryChannelId] to the node's channel slots. Does nothing
     * while an earlier apply is still running.
     */
    fun applyChannels(primaryChannelId: String?, keptChannelIds: Set<String>) {
        launchQuietly("applyChannels") {
            // The check and set happen inside the block, so a call made while an apply runs does
            // nothing and reports nothing.
            if (_channelsApplying.value) return@launchQuietly
            _channelsApplying.value = true
            try {
                _channelWriteError.value = null
                applyChannelsNow(primaryChannelId, keptChannelIds)
            } finally {
                // Reset in finally so the busy flag clears even when applyChannelsNow throws.
                _channelsApplying.value = false
            }
        }
    }
}
