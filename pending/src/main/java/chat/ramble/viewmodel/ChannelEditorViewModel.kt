/*
 * Builds the channel editor state for one network and its connected node. Five inputs are combined
 * on the Default dispatcher into one Editor value: the unified channel rows, the structural state
 * (assignments, node slots, this network's record, channel-watch node ids), the draft row ids and
 * the stored order, which is a comma string split with empty pieces dropped, so "a,,b" gives [a,
 * b] and null gives []. buildEditor picks the target node, works out its capacity, then emits
 * sorted channel rows followed by draft rows. The public row, network, node, capacity and watch
 * flows are each derived from that state through project.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ChannelCategory
import chat.ramble.domain.model.ChannelInput
import chat.ramble.domain.model.ChannelOrder
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PublicChannels
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.protocol.SharedChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

/**
 * All repository lookups and slot matching are scoped to networkId, and the draft, error, busy and
 * tick flows live here.
 */
class ChannelEditorViewModel(
    private val networkId: String,
    private val nodeManager: NodeManager,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val messageRepository: MessageRepository,
    private val appStateRepository: AppStateRepository,
    networkRepository: NetworkRepository,
    private val channelListViewModel: ChannelListViewModel,
) : BaseViewModel() {

    /** Rows the user has added but not yet created; they carry no channel id. */
    private val drafts = MutableStateFlow<List<String>>(emptyList())

    /**
     * Null means no write error to show, and clearWriteError resets it to null.
     */
    private val _writeError = MutableStateFlow<String?>(null)
    val writeError: StateFlow<String?> = _writeError.asStateFlow()

    private val _rowErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val rowErrors: StateFlow<Map<String, String>> = _rowErrors.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    private val _savedTick = MutableStateFlow(0)
    val savedTick: StateFlow<Int> = _savedTick.asStateFlow()

    /** The stored channel order for this network. */
    private val order: Flow<List<String>> = appStateRepository
        .observe(AppStateKeys.channelOrder(networkId))
        .map { stored -> stored.orEmpty().split(',').filter { it.isNotEmpty() } }
        .distinctUntilChanged()

    /**
     * The nested combine packs the four structural sources into one Structural, so any change in
     * any source rebuilds the whole Editor. The distinctUntilChanged on the mapped channel rows
     * skips rebuilds when the mapped rows compare equal. The value stays Editor.EMPTY until every
     * source has emitted once. Sharing stops five seconds after the last subscriber leaves.
     */
    private val editor: StateFlow<Editor> = combine(
        channelListViewModel.unifiedChannels.map(::editorRows).distinctUntilChanged(),
        combine(
            channelAssignmentRepository.observeAll(),
            nodeManager.slots,
            networkRepository.observeAll().map { it.firstOrNull { n -> n.id == networkId } },
            nodeManager.channelWatchNodeIds,
            ::Structural,
        ),
        drafts,
        order,
        ::buildEditor,
    ).flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Editor.EMPTY)

    val rows: StateFlow<List<Row>> = project(emptyList()) { it.rows }
    val network: StateFlow<Network?> = project(null) { it.network }
    val activeNode: StateFlow<Node?> = project(null) { it.targetNode }
    val capacity: StateFlow<Capacity> = project(NO_NODE_CAPACITY) { it.capacity }
    val nodeCachesChannels: StateFlow<Boolean> = project(false) { it.watching }

    /**
     * MeshCore's public channel, built from the fixed [PublicChannels] key,
     * while this network's editor doesn't already carry a non-draft public row.
     * Null for other protocols.
     */
    val missingPublicChannel: StateFlow<SharedChannel?> = project(null) {
        when {
            // A missing network counts as not MeshCore here, so it also yields null.
            it.network?.protocol != NodeProtocol.MESHCORE -> null
            // Draft rows never match here, because they are always built with the PRIVATE
            // category.
            it.rows.any { r -> !r.isDraft && r.category == ChannelCategory.PUBLIC } -> null
            else -> SharedChannel(
                "Public",
                ChannelInput.displayKey(NodeProtocol.MESHCORE, PublicChannels.MESHCORE_PUBLIC_PSK),
            )
        }
    }

    private val addMutex = Mutex()

    private val _addError = MutableStateFlow<String?>(null)
    val addError: StateFlow<String?> = _addError.asStateFlow()

    private val _addedTick = MutableStateFlow(0)
    val addedTick: StateFlow<Int> = _addedTick.asStateFlow()

    fun clearWriteError() {
        _writeError.value = null
    }

    /**
     * Picks at most one target node per build. Rows are the network's existing channels, with each
     * row's assignment looked up by channel id on that node only.
     */
    private fun buildEditor(
        channels: List<ChannelListItem>,
        structural: Structural,
        drafts: List<String>,
        order: List<String>,
    ): Editor {
        val network = structural.network
        val protocol = network?.protocol
        // The target is the node of the first connected slot on this network.
        val node = structural.slots.firstOrNull { slot ->
            slot.isConnected && slot.node?.networkId == networkId
        }?.node
        // Only the MeshCore group-channel maximum is read from the connected protocol, and it
        // feeds capacityOf.
        val connectedProtocol = node?.let { nodeManager.getProtocol(it.id) }
        // With no target node the list is empty, so every row shows as unassigned and usedSlots is
        // empty.
        val assignments = node?.let { target ->
            structural.assignments.filter { it.nodeId == target.id }
        } ?: emptyList()
        val assignmentsByChannel = assignments.associateBy { it.channelId }
        val usedSlots = assignments.map { it.slotIndex }.toSet()
        // Capacity comes from one of three paths. A node in the channel-watch set uses
        // watchCapacity. Otherwise slot counting applies, and its result is passed through
        // liveCapacity when the node supports live channels.
        val capacity = if (node != null && node.id in structural.watching) {
            watchCapacity(node, assignments)
        } else {
            val slotCapacity = capacityOf(
                protocol,
                node,
                connectedProtocol?.meshcore?.maxGroupChannels,
                usedSlots,
            )
            if (node != null && nodeManager.supportsLiveChannels(node)) {
                liveCapacity(slotCapacity, assignments)
            } else {
                slotCapacity
            }
        }
        val channelRows = channels.map { item ->
            val assignment = assignmentsByChannel[item.channel.id]
            // Only Meshtastic slot 0 counts as the primary slot. Other protocols never mark a row
            // primary, even at slot 0.
            val isPrimarySlot = protocol == NodeProtocol.MESHTASTIC &&
                assignment != null && assignment.slotIndex == 0
            val (switchOn, switchReason) = switchState(node != null, assignment != null, isPrimarySlot, capacity)
            // The conversation id serves as both the row id and the conversation id. The key is
            // shown as an empty string when the network protocol is unknown.
            Row(
                item.conversationId,
                item.conversationId,
                item.channel.id,
                item.category,
                item.channel.name,
                protocol?.let { ChannelInput.displayKey(it, item.channel.psk) } ?: "",
                assignment != null,
                assignment?.slotIndex,
                switchOn,
                switchReason,
                isPrimarySlot,
                // Locked: network-public channels, and APRS channels that aren't #groups.
                item.isNetworkPublic || protocol == NodeProtocol.APRS && !item.channel.name.startsWith("#"),
                false,
                item.notificationLevel,
            )
        }
        // Only existing channel rows are ordered against the stored ids. Draft rows are appended
        // after them, in the order they were added.
        val sortedRows = ChannelOrder.sort(
            channelRows,
            order,
            { it.category },
            { it.rowId },
            { it.slotIndex },
        )
        // Each draft is built as unassigned and non-primary. Its assigned flag and switch both
        // take whatever switchState returns for that case. It has no conversation id, channel id
        // or slot, and it is never locked.
        val draftRows = drafts.map { rowId ->
            val draftSwitch = switchState(node != null, false, false, capacity)
            Row(
                rowId,
                null,
                null,
                ChannelCategory.PRIVATE,
                "",
                "",
                draftSwitch.first,
                null,
                draftSwitch.first,
                draftSwitch.second,
                false,
                false,
                true,
            )
        }
        // Both the has-node flag and the watching flag are false when no node is connected.
        return Editor(
            network,
            node,
            node != null,
            capacity,
            sortedRows + draftRows,
            node != null && node.id in structural.watching,
        )
    }

    /**
     * Counts only the slots that fall within each protocol's range. Meshtastic ignores primary
     * slot 0, so slots {0,1,2} give 2 of 7, and the node is full at 7. MeshCore with a reported
     * limit of 8 and slots {0,3,9} gives 2 of 8. Without a reported limit, every used slot counts,
     * and the node is never full. APRS counts slots 3 and above, with no limit.
     */
    private fun capacityOf(
        protocol: NodeProtocol?,
        targetNode: Node?,
        meshcoreMax: Int?,
        usedSlots: Set<Int>,
    ): Capacity {
        // Covers a missing node and also a missing network record, whose protocol is null.
        if (targetNode == null || protocol == null) return NO_NODE_CAPACITY
        return when (protocol) {
            NodeProtocol.MESHTASTIC -> {
                val used = usedSlots.count { it in 1..7 }
                Capacity(
                    used,
                    7,
                    used >= 7,
                    "${nodeLabel(targetNode)} keeps $used out of 7 channels.",
                )
            }
            NodeProtocol.MESHCORE -> {
                if (meshcoreMax != null) {
                    val limit = meshcoreMax
                    val used = usedSlots.count { it in 0 until limit }
                    Capacity(
                        used,
                        limit,
                        used >= limit,
                        "${nodeLabel(targetNode)} keeps $used out of $limit channels.",
                    )
                } else {
                    Capacity(
                        usedSlots.size,
                        null,
                        false,
                        "${nodeLabel(targetNode)} hasn't reported its channel limit yet.",
                    )
                }
            }
            NodeProtocol.APRS -> Capacity(
                usedSlots.count { it >= 3 },
                null,
                false,
                "APRS channels live in Ramble, with no slot limit.",
            )
        }
    }

    /**
     * Used is every assignment on the node, but the label counts only cached ones. With 3
     * assignments and 1 cached, that gives used 3 and "keeps 1 channel". There is no limit, so the
     * node is never full.
     */
    private fun watchCapacity(node: Node, assignments: List<ChannelAssignment>): Capacity {
        val cached = assignments.count { it.cached }
        val count = if (cached == 1) "1 channel" else "$cached channels"
        return Capacity(
            assignments.size,
            null,
            false,
            "${nodeLabel(node)} keeps $count while Ramble is away.",
        )
    }

    companion object {
        const val DISCONNECTED_REASON = "Connect a node on this network to change what it carries."
        private const val DRAFT_PREFIX = "draft:"
        private const val NO_NODE_LABEL = "No connected node on this network."
        const val PRIMARY_SLOT_REASON = "The primary channel is always on this node."

        /**
         * Shared by the no-node case in capacityOf and by the capacity flow's initial value: 0
         * used, no limit, not full.
         */
        private val NO_NODE_CAPACITY = Capacity(
            0,
            null,
            false,
            NO_NODE_LABEL,
        )
    }
}
