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
import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.classifyChannel
import chat.ramble.domain.model.label
import chat.ramble.protocol.LiveChannels
import chat.ramble.protocol.ShareLink
import chat.ramble.protocol.ShareLinkParser
import chat.ramble.util.generateUuid
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.launch
import chat.ramble.connection.ConnectionSlot

/**
 * All repository lookups and slot matching are scoped to networkId, and the draft, error, busy and
 * tick flows live here.
 */
class ChannelEditorViewModel(
    internal val networkId: String,
    private val nodeManager: NodeManager,
    private val channelRepository: ChannelRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val messageRepository: MessageRepository,
    private val appStateRepository: AppStateRepository,
    networkRepository: NetworkRepository,
    private val channelListViewModel: ChannelListViewModel,
) : BaseViewModel() {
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

    /** Channel capacity summary shown by the editor. */
    data class Capacity(
        val used: Int,
        /** Null = unbounded. */
        val max: Int?,
        val isFull: Boolean,
        val label: String,
    )

    /** One editor row. */
    data class Row(
        val rowId: String,
        val conversationId: String?,
        val channelId: String?,
        val category: ChannelCategory,
        val name: String,
        val keyText: String,
        /** Where this channel lives on the active node right now. */
        val isOnActiveNode: Boolean,
        val slotIndex: Int?,
        val switchEnabled: Boolean,
        val switchDisabledReason: String?,
        val isPrimarySlot: Boolean,
        /** Viewing the public network: name and key stay read-only. */
        val isNetworkPublic: Boolean,
        val isDraft: Boolean,
        /** Per-chat notification level; [ChannelNotificationLevel.ALL] unless given. */
        val notificationLevel: ChannelNotificationLevel = ChannelNotificationLevel.ALL,
    ) {
        // Derived on every read, so it always follows isNetworkPublic and cannot drift from it.
        val isFieldsEditable: Boolean get() = !isNetworkPublic
    }

    /** Assignments, nodes, slots and network the rows are built from. */
    internal data class Structural(
        val assignments: List<ChannelAssignment>,
        val nodes: List<Node>,
        val slots: List<ConnectionSlot>,
        val network: Network?,
        val watching: Set<String> = emptySet(),
    )

    /** Editor model: connection context + rows. */
    internal data class Editor(
        val network: Network?,
        val targetNode: Node?,
        val isConnected: Boolean,
        val capacity: Capacity,
        val rows: List<Row>,
        val watching: Boolean = false,
    ) {
        /**
         * EMPTY is a shared value that is not connected and has no network, node or rows.
         */
        companion object {
            /** Editor with no network, node or rows. */
            val EMPTY =
                Editor(
                    network = null,
                    targetNode = null,
                    isConnected = false,
                    capacity = NO_NODE_CAPACITY,
                    rows = emptyList(),
                )
        }
    }

    /** Edited name and key text for a row. */
    data class RowEdit(val rowId: String, val name: String, val keyText: String)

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
        ChannelEditorItemsFlow(channelListViewModel.unifiedChannels, this).distinctUntilChanged(),
        combine(
            channelAssignmentRepository.observeAll(),
            nodeManager.slots,
            networkRepository.observeAll().map { it.firstOrNull { n -> n.id == networkId } },
            nodeManager.channelWatchNodeIds,
            ::structural,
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

    /**
     * Adds a note about live-only channels to the capacity label, counting the
     * assignments in live slots. Unchanged when there is room and nothing is live.
     */
    private fun liveCapacity(slots: Capacity, assignments: List<ChannelAssignment>): Capacity {
        // Example: two assignments in live slots on a full node give `isFull = false` and a label
        // ending in "2 more are live: ...".
        val live = assignments.count { LiveChannels.isLive(it.slotIndex) }
        // When there is room and nothing is live, the capacity is returned unchanged.
        if (!slots.isFull && live == 0) return slots
        val note = when (live) {
            0 -> "More channels turn on as live: Ramble reads and sends them only while connected."
            1 -> "1 more is live: Ramble reads and sends it only while connected."
            else -> "$live more are live: Ramble reads and sends them only while connected."
        }
        // Clearing `isFull` means the full-capacity branch of `switchState` no longer disables an
        // off row's switch.
        return slots.copy(isFull = false, label = "${slots.label} $note")
    }

    /** Whether a row's switch may be flipped, and the hint shown when it may not. */
    private fun switchState(
        isConnected: Boolean,
        isOn: Boolean,
        isPrimarySlot: Boolean,
        capacity: Capacity,
    ): Pair<Boolean, String?> = when {
        // The cases are checked in order. A missing connection wins over the primary-slot case,
        // and that wins over capacity.
        !isConnected -> false to "Connect a node on this network to change what it carries."
        isPrimarySlot -> false to "The primary channel is always on this node."
        // Capacity blocks only turning a channel on; a row that is already on can always be
        // switched off.
        !isOn && capacity.isFull -> false to "${capacity.label} Turn one off to add another."
        else -> true to null
    }

    /** The node's short name, else its long name, else its display name. */
    private fun nodeLabel(node: Node): String =
        node.shortName.ifEmpty { node.longName }.ifEmpty { node.displayName }

    /**
     * Reads `editor`'s current value, which is `Editor()` until the combine first emits; `editor`
     * is shared eagerly, so this does not depend on any subscriber.
     */
    private fun snapshot(): Editor = editor.value

    /**
     * `distinctUntilChanged` stops a projection from re-emitting when only other parts of `Editor`
     * change. `WhileSubscribed(5000)` keeps each projection active for five seconds after its last
     * collector leaves.
     */
    private fun <T> project(initial: T, selector: (Editor) -> T): StateFlow<T> =
        editor.map(selector)
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), initial)

    /** Adds an empty draft row and returns its id. */
    fun addDraftRow(): String {
        // Each call makes a fresh id from `generateUuid` behind a fixed `draft:` prefix.
        val rowId = "draft:" + generateUuid()
        // The list is reassigned rather than changed in place, so `drafts` emits and `editor`
        // recombines.
        drafts.value = drafts.value + rowId
        return rowId
    }

    /**
     * Parses a Meshtastic or MeshCore channel link for the selected protocol.
     */
    fun parseChannelLink(text: String): ChannelLinkImport {
        // Before the network has loaded there is no protocol, so any text gets this problem and no
        // channels.
        val protocol = snapshot().network?.protocol
            ?: return ChannelLinkImport(emptyList(), "This network's protocol isn't known yet.")
        return when (val link = ShareLinkParser.parse(text)) {
            is ShareLink.AddChannels -> when (link.protocol) {
                // The link is accepted only when its protocol equals the network's; otherwise both
                // protocol labels are named in the problem.
                protocol -> ChannelLinkImport(link.channels, error = null)
                else -> ChannelLinkImport(
                    emptyList(),
                    "That's a ${link.protocol.label} channel link; this is a ${protocol.label} network.",
                )
            }
            else -> ChannelLinkImport(
                emptyList(),
                "That isn't a Meshtastic or MeshCore channel link.",
            )
        }
    }

    /**
     * Removes a draft row and any error shown for it. The row lives only in [drafts];
     * it was never a database row.
     */
    fun discardDraft(rowId: String) {
        // Removes every entry with this id; an unknown id leaves the list unchanged.
        drafts.value = drafts.value.filter { it != rowId }
        _rowErrors.value = _rowErrors.value - rowId
    }

    /** Clears the add form's error. */
    fun clearAddError() {
        _addError.value = null
    }

    /**
     * The category the name at hand would put a channel under, computed with the
     * same [classifyChannel] a committed channel is. Invalid input falls back on
     * whether the name starts with `#`.
     */
    fun previewCategory(name: String, keyText: String): ChannelCategory {
        // With no protocol known yet, the preview is `PRIVATE`.
        val protocol = snapshot().network?.protocol ?: return ChannelCategory.PRIVATE
        return when (val result = ChannelInput.validate(protocol, name, keyText)) {
            is ChannelInput.Result.Ok ->
                classifyChannel(Channel("", protocol, result.name, result.psk), protocol)
            is ChannelInput.Result.Invalid ->
                if (name.trim().startsWith("#")) ChannelCategory.HASHTAG else ChannelCategory.PRIVATE
        }
    }

    fun addChannel(name: String, keyText: String, level: ChannelNotificationLevel) {
        launchQuietly("addChannel") {
            // A second call waits here until the first call's writes finish, so the error resets
            // below never clear a message set by an add that is still running.
            addMutex.withLock {
                _writeError.value = null
                _addError.value = null
                // With no protocol the add ends silently, with no error set.
                val protocol = snapshot().network?.protocol
                    ?: return@launchQuietly
                when (val result = ChannelInput.validate(protocol, name, keyText)) {
                    is ChannelInput.Result.Invalid -> {
                        _addError.value = result.message
                        return@launchQuietly
                    }
                    is ChannelInput.Result.Ok -> {
                        _isBusy.value = true
                        try {
                            // The repository rows are written only when `createChannel` returns
                            // true.
                            if (createChannel(protocol, result.name, result.psk)) {
                                // The channel is found or created first because its id is needed
                                // for the network link.
                                val channel = channelRepository.findOrCreate(
                                    protocol = protocol,
                                    name = result.name,
                                    psk = result.psk,
                                )
                                val networkChannel = networkChannelRepository.findOrCreate(
                                    networkId = networkId,
                                    channelId = channel.id,
                                )
                                // ALL is the default level, so only other levels are written.
                                if (level != ChannelNotificationLevel.ALL) {
                                    networkChannelRepository.setNotificationLevel(
                                        id = networkChannel,
                                        level = level,
                                    )
                                }
                                // Reached only after every write above has returned.
                                _addedTick.value += 1
                            }
                        } finally {
                            // Runs even when a write throws, so the busy flag never stays on.
                            _isBusy.value = false
                        }
                    }
                }
            }
        }
    }

    /**
     * The key text a name derives to for the network's protocol, or null when none
     * can be shown.
     */
    fun deriveKeyDisplay(name: String): String? {
        // With no protocol there is nothing to derive from, so the result is null.
        val protocol = snapshot().network?.protocol ?: return null
        return ChannelInput.derivedKeyText(protocol, name)
    }

    /**
     * A fresh random key as text for the key field, or empty when the protocol isn't
     * known or gives no key.
     */
    fun generateKey(): String {
        val protocol = snapshot().network?.protocol
            ?: return ""
        // A protocol that gives no key text also yields an empty string, the same as an unknown
        // protocol.
        return ChannelInput.generateKeyText(protocol) ?: ""
    }

    fun setChannelOrder(conversationIds: List<String>) {
        // Not awaited by the caller; the encoded order replaces whatever was stored under this
        // network's key.
        viewModelScope.launch {
            appStateRepository.set(
                AppStateKeys.channelOrder(networkId),
                ChannelOrder.encode(conversationIds),
            )
        }
    }

    /**
     * Save several row edits as one batch in the background. Nothing is
     * written if any edit is invalid; the batch stops at the first failed write.
     */
    fun commitAll(edits: List<RowEdit>) {
        viewModelScope.launch {
            _writeError.value = null
            // Without a loaded network there is no protocol to validate against, so the batch is
            // dropped; the earlier write error has already been cleared by then.
            val protocol = snapshot().network?.protocol ?: return@launch
            val byId = snapshot().rows.associateBy { it.rowId }
            val errors = mutableMapOf<String, String>()
            val changes = edits.mapNotNull { edit ->
                val row = byId[edit.rowId] ?: return@mapNotNull null
                if (!row.isFieldsEditable) return@mapNotNull null
                val name = edit.name.trim()
                val keyText = edit.keyText.trim()
                // An untouched draft row is skipped rather than validated.
                if (row.isDraft && name.isEmpty() && keyText.isEmpty()) return@mapNotNull null
                when (val r = ChannelInput.validate(
                    protocol, edit.name, edit.keyText,
                )) {
                        // Any invalid field blocks the whole batch.
                        is ChannelInput.Result.Invalid -> {
                            errors[row.rowId] = r.message
                            null
                        }
                        is ChannelInput.Result.Ok ->
                            Triple(row, r.name, r.psk)
                    }
            }
            // Published even when empty, so errors from an earlier attempt disappear.
            _rowErrors.value = errors
            if (errors.isNotEmpty()) return@launch
            // Every edit was skipped, for example only blank drafts, and this counts as a
            // successful save with no writes.
            if (changes.isEmpty()) {
                drafts.value = emptyList()
                _savedTick.value++
                return@launch
            }
            _isBusy.value = true
            try {
                var failed = false
                // Writes run in order and edits saved before a failure are not undone; the drafts
                // and the tick stay unchanged so the batch can be retried.
                for ((row, name, psk) in changes) {
                    val saved = if (row.isDraft) {
                        createChannel(protocol, name, psk)
                    } else {
                        renameChannel(row, protocol, name, psk)
                    }
                    if (!saved) {
                        failed = true
                        break
                    }
                }
                if (!failed) {
                    drafts.value = emptyList()
                    _savedTick.value++
                }
            } finally {
                // Runs even if a write throws, so the busy flag does not stay true.
                _isBusy.value = false
            }
        }
    }

    /** Add a brand-new channel. With a target node it is written into a
     *  slot on that node; otherwise it's stored locally and linked into
     *  the network's roster. */
    private suspend fun createChannel(
        protocol: NodeProtocol,
        name: String,
        psk: ByteArray?,
    ): Boolean {
        // Put onto the node's free slot (or its live slot) when a node is
        // targeted — otherwise fall back to find-or-create locally.
        val nodeId = targetNodeId()
        // Prefers a free slot, then the live slot. If neither is found, the local path below is
        // taken even though a node is targeted.
        val slotTarget = nodeId
            ?.let { freeSlotOn(it, protocol) ?: liveSlotOn(it) }
        return if (nodeId != null && slotTarget != null) {
            putOnNode(nodeId, protocol, slotTarget, name, psk)
        } else {
            // The local path always reports success after linking the channel into this network's
            // roster.
            val channel = channelRepository.findOrCreate(protocol, name, psk)
            networkChannelRepository.findOrCreate(networkId, channel.id)
            true
        }
    }

    /**
     * Point [row] at the channel named [name] with [psk], writing the change to the node's slot
     * when the row is carried on the active node. Returns false when the write could not be made.
     */
    private suspend fun renameChannel(row: Row, protocol: NodeProtocol, name: String, psk: ByteArray?): Boolean {
        // A row with no channel has nothing to rename, which counts as success.
        val channelId = row.channelId ?: return true
        val channel = channelRepository.findOrCreate(protocol, name, psk)
        if (channel.id == channelId) return true
        val nodeId = targetNodeId()
        val slot = row.slotIndex
        // The node is written only when the row is on the active node and both the node and the
        // slot are known; otherwise only the conversation is repointed.
        if (row.isOnActiveNode && nodeId != null && slot != null) {
            when (protocol) {
                NodeProtocol.MESHTASTIC -> {
                    channelAssignmentRepository.upsert(
                        ChannelAssignment(ChannelAssignment.idFor(nodeId, slot), nodeId, channel.id, slot, name)
                    )
                    // The assignment is stored before sending, and the send result is not checked,
                    // so a missing protocol skips the write silently.
                    nodeManager.getProtocol(nodeId)?.meshtastic?.sendSetChannel(slot, name, psk, null)
                }
                // Unlike the other protocols, MeshCore stores no assignment here, and either
                // failure returns before the conversation is repointed.
                NodeProtocol.MESHCORE -> {
                    val meshcore = nodeManager.getProtocol(nodeId)?.meshcore
                    if (meshcore == null) {
                        _writeError.value = "Connect a node on this network to change what it carries."
                        return false
                    }
                    // MeshCore needs a secret; an empty key stands in when none is given.
                    val ok = meshcore.sendSetChannel(slot, name, psk ?: ByteArray(16))
                    if (!ok) {
                        _writeError.value = "The node rejected the channel write."
                        return false
                    }
                }
                // For APRS the change is only recorded locally; nothing is sent to the node.
                NodeProtocol.APRS -> {
                    channelAssignmentRepository.upsert(
                        ChannelAssignment(ChannelAssignment.idFor(nodeId, slot), nodeId, channel.id, slot, name)
                    )
                }
            }
        }
        val conversationId = channelRepository.repointNetworkConversation(networkId, channelId, channel.id)
        // This runs after the repoint, so it sees the conversation already on its new channel.
        channelRepository.deleteOrphans()
        row.conversationId?.let { replaceInOrder(it, conversationId) }
        return true
    }

    /** Put the channel of the row [rowId] on the target node, or take it off, as [on] says. */
    fun setOnNode(rowId: String, on: Boolean) {
        viewModelScope.launch {
            _writeError.value = null
            val row = snapshot().rows.firstOrNull { it.rowId == rowId } ?: return@launch
            val protocol = snapshot().network?.protocol ?: return@launch
            val channelId = row.channelId ?: return@launch
            val nodeId = targetNodeId()
            if (nodeId == null) {
                _writeError.value = "Connect a node on this network to change what it carries."
                return@launch
            }
            _isBusy.value = true
            try {
                if (on) {
                    val channel = channelRepository.getById(channelId) ?: return@launch
                    // If freeSlotOn gives null, liveSlotOn is tried; the error is shown only when
                    // both give null.
                    val slot = freeSlotOn(nodeId, protocol) ?: liveSlotOn(nodeId)
                    if (slot == null) {
                        _writeError.value = "No free channel slots on this node."
                        return@launch
                    }
                    putOnNode(nodeId, protocol, slot, channel.name, channel.psk)
                } else {
                    takeOffNode(nodeId, protocol, channelId)
                }
            } finally {
                _isBusy.value = false
            }
        }
    }

    /* ───────── write to node ───────── */

    private suspend fun putOnNode(
        nodeId: String,
        protocol: NodeProtocol,
        slot: Int,
        name: String,
        psk: ByteArray?,
    ): Boolean {
        // Null means the node is not connected, which each radio branch turns into the same
        // message.
        val connected = nodeManager.getProtocol(nodeId)
        return when (protocol) {
            NodeProtocol.MESHTASTIC -> {
                val meshtastic = connected?.meshtastic
                if (meshtastic == null) {
                    _writeError.value = "Connect a node on this network to change what it carries."
                    return false
                }
                // For Meshtastic the local records are written before the command is sent, and the
                // result of sendSetChannel is not checked.
                val channel = channelRepository.findOrCreate(protocol, name, psk)
                channelAssignmentRepository.upsert(
                    ChannelAssignment(
                        id = ChannelAssignment.idFor(nodeId, slot),
                        nodeId = nodeId,
                        channelId = channel.id,
                        slotIndex = slot,
                        deviceReportedName = name,
                    ),
                )
                networkChannelRepository.findOrCreate(networkId, channel.id)
                // Runs after the upsert, which may have replaced another channel in this slot, so
                // that channel can be pruned if nothing else references it.
                channelRepository.deleteOrphans()
                meshtastic.sendSetChannel(slot, name, psk, null)
                true
            }
            NodeProtocol.MESHCORE -> {
                val meshcore = connected?.meshcore
                if (meshcore == null) {
                    _writeError.value = "Connect a node on this network to change what it carries."
                    return false
                }
                // Without a key, an all-zero 16-byte secret is written to the node.
                val secret = psk ?: ByteArray(16)
                // MeshCore reports whether the write succeeded. Local records are created only
                // after the node accepts it, so a rejection leaves the repositories unchanged.
                if (!meshcore.sendSetChannel(slot, name, secret)) {
                    _writeError.value = "The node rejected the channel write."
                    return false
                }
                val channel = channelRepository.findOrCreate(protocol, name, psk)
                networkChannelRepository.findOrCreate(networkId, channel.id)
                true
            }
            // No connection is needed here, so the change is purely local.
            NodeProtocol.APRS -> {
                val channel = channelRepository.findOrCreate(protocol, name, psk)
                channelAssignmentRepository.upsert(
                    ChannelAssignment(
                        id = ChannelAssignment.idFor(nodeId, slot),
                        nodeId = nodeId,
                        channelId = channel.id,
                        slotIndex = slot,
                        deviceReportedName = name,
                    ),
                )
                networkChannelRepository.findOrCreate(networkId, channel.id)
                channelRepository.deleteOrphans()
                true
            }
        }
    }

    private suspend fun takeOffNode(
        nodeId: String,
        protocol: NodeProtocol,
        channelId: String,
    ): Boolean {
        // Finds the slot holding this channel. If the node has no assignment for it, there is
        // nothing to remove and the call counts as success.
        val assignment = channelAssignmentRepository.getForNode(nodeId)
            .firstOrNull { it.channelId == channelId } ?: return true
        val connected = nodeManager.getProtocol(nodeId)
        when (protocol) {
            NodeProtocol.MESHTASTIC -> {
                // Slot 0 cannot be removed. This check runs before the connection test, so its
                // message wins even when the node is offline.
                if (assignment.slotIndex == 0) {
                    _writeError.value = "The primary channel is always on this node."
                    return false
                }
                val meshtastic = connected?.meshtastic
                if (meshtastic == null) {
                    _writeError.value = "Connect a node on this network to change what it carries."
                    return false
                }
                meshtastic.sendDeleteChannel(assignment.slotIndex)
            }
            NodeProtocol.MESHCORE -> {
                val meshcore = connected?.meshcore
                if (meshcore == null) {
                    _writeError.value = "Connect a node on this network to change what it carries."
                    return false
                }
                if (!meshcore.sendDeleteChannel(assignment.slotIndex)) {
                    _writeError.value = "The node rejected the channel removal."
                    return false
                }
            }
            NodeProtocol.APRS -> Unit
        }
        // Reached only after the node accepted the removal, or with no node call for APRS. The
        // assignment is deleted before deleteOrphans so the channel can be seen as unreferenced.
        channelAssignmentRepository.delete(assignment.id)
        channelRepository.deleteOrphans()
        return true
    }

    /**
     * Remove a channel from this network - from every node carrying it and from the
     * app - wherever its row sits in the list.
     *
     * A local draft is simply dropped. For a saved channel each carrier node is cleared
     * on the hardware first (APRS carriers only lose their assignment row); a carrier that
     * is not connected, a MeshCore node that rejects the removal or a Meshtastic primary
     * slot stops the removal with an error.
     */
    fun deleteChannel(rowId: String) {
        viewModelScope.launch {
            _writeError.value = null
            // An unknown rowId ends the call silently, with no error and no busy state.
            val row = snapshot().rows.firstOrNull { it.rowId == rowId } ?: return@launch
            if (row.isDraft) {
                discardDraft(rowId)
                return@launch
            }
            // A saved row without a conversation id or channel id ends the call quietly, as does a
            // snapshot with no network.
            val conversationId = row.conversationId ?: return@launch
            val channelId = row.channelId ?: return@launch
            val protocol = snapshot().network?.protocol ?: return@launch

            // Only nodes currently held in a slot and belonging to this network count. Assignments
            // on any other node are neither cleared nor deleted here.
            val nodesById = nodeManager.slots.value.mapNotNull { it.node }
                .filter { it.networkId == networkId }.associateBy { it.id }
            // If the channel sits in slot 2 of node A and slot 3 of node B, both in this network,
            // this yields two carriers, handled in list order.
            val carriers = channelAssignmentRepository.getAll()
                .filter { it.channelId == channelId && it.nodeId in nodesById }

            _isBusy.value = true
            try {
                // Clear each carrier node in turn; the first one that can't be cleared
                // stops the removal.
                for (carrier in carriers) {
                    val node = nodesById[carrier.nodeId] ?: continue
                    // This is null for a node that is not connected. Each protocol branch decides
                    // whether that matters.
                    val connected = nodeManager.getProtocol(carrier.nodeId)
                    when (protocol) {
                        NodeProtocol.MESHCORE -> {
                            val mc = connected?.meshcore
                            if (mc == null) {
                                _writeError.value = "Connect ${nodeLabel(node)} to remove this channel from it."
                                return@launch
                            }
                            // The assignment row is deleted only after the node reports success. A
                            // false result leaves that carrier's row in place.
                            if (!mc.sendDeleteChannel(carrier.slotIndex)) {
                                _writeError.value = "The node rejected the channel removal."
                                return@launch
                            }
                            channelAssignmentRepository.delete(carrier.id)
                        }
                        NodeProtocol.MESHTASTIC -> {
                            // The slot 0 check comes before the connection check, so the
                            // primary-slot message appears even for a disconnected node.
                            if (carrier.slotIndex == 0) {
                                _writeError.value = "The primary channel is always on this node."
                                return@launch
                            }
                            val mt = connected?.meshtastic
                            if (mt == null) {
                                _writeError.value = "Connect ${nodeLabel(node)} to remove this channel from it."
                                return@launch
                            }
                            // The assignment row is deleted right after this send call returns.
                            mt.sendDeleteChannel(carrier.slotIndex)
                            channelAssignmentRepository.delete(carrier.id)
                        }
                        // APRS needs no node connection and no hardware call, only the stored
                        // assignment.
                        NodeProtocol.APRS -> channelAssignmentRepository.delete(carrier.id)
                    }
                }

                // Then drop the channel's messages, its network entry, orphaned channels
                // and its place in the order.
                messageRepository.deleteForChannel(conversationId)
                // This runs only once every carrier has been handled without an early return.
                networkChannelRepository.delete(conversationId)
                channelRepository.deleteOrphans()
                removeFromOrder(conversationId)
            } finally {
                _isBusy.value = false
            }
        }
    }

    // ── Notifications ─────────────────────────────────────────────────

    fun setNotificationLevel(rowId: String, level: ChannelNotificationLevel) {
        /**
         * Returns silently, forwarding nothing, when no row has this id or the matching row has no
         * conversation id.
         */
        val conversationId = editor.value.rows.firstOrNull { it.rowId == rowId }?.conversationId ?: return
        channelListViewModel.setNotificationLevel(conversationId, level)
    }

    // ── Helpers ───────────────────────────────────────────────────────

    /** The connected node's id (where live CRUD targets), or null offline. */
    private fun targetNodeId(): String? =
        nodeManager.slots.value.firstOrNull { it.isConnected && it.node?.networkId == networkId }?.node?.id

    /**
     * Next free live (slot >= 100) row id on [nodeId].
     * Null when the node has no slot or doesn't support live channels.
     */
    private suspend fun liveSlotOn(nodeId: String): Int? {
        // Only the first slot whose node carries this id is consulted; a missing slot or a slot
        // without a node yields null.
        val slot = nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }
        val node = slot?.node ?: return null
        if (!nodeManager.supportsLiveChannels(node)) return null
        // Live ids start at 100 and are never capped, so a supported node always gets an answer:
        // used {100, 101, 103} gives 102.
        val used = channelAssignmentRepository.getForNode(nodeId).map { it.slotIndex }.toSet()
        // First free live rowId; the range is open-ended.
        return generateSequence(100) { it + 1 }
            .first { it !in used }
    }

    /**
     * Next free DEVICE slot on [nodeId] for a channel of the given [protocol]:
     * nodes that watch channels use slots 1..63; otherwise meshtastic uses
     * slots 1..7, meshcore its group slots 0..maxGroupChannels-1 and APRS
     * the first free slot from 3 on. Null when exhausted/unknown.
     */
    private suspend fun freeSlotOn(nodeId: String, protocol: NodeProtocol): Int? {
        // Every assignment on the node counts as taken, whatever its protocol.
        val used = channelAssignmentRepository.getForNode(nodeId).map { it.slotIndex }.toSet()
        // A node that watches channels uses the 1..63 range for every protocol, ahead of the
        // per-protocol rules. For example, used {1, 2} gives 3, and a full range gives null.
        return if (nodeManager.watchesChannels(nodeId)) {
            (1 until 64).firstOrNull { it !in used }
        } else when (protocol) {
            // Used {1..7} leaves no slot, so this gives null.
            NodeProtocol.MESHTASTIC -> (1 until 8).firstOrNull { it !in used }
            NodeProtocol.MESHCORE -> {
                // Without meshcore protocol info the result is null. A maxGroupChannels of 0 makes
                // the range empty and also gives null.
                val mc = nodeManager.getProtocol(nodeId)?.meshcore ?: return null
                (0 until mc.maxGroupChannels).firstOrNull { it !in used }
            }
            // The sequence is open-ended, so APRS never gets null: used {3, 4} gives 5.
            NodeProtocol.APRS -> generateSequence(3) { it + 1 }.first { it !in used }
        }
    }

    /**
     * Swap [oldChannelId] for [newChannelId] in the network display order.
     * No-op when the order doesn't change.
     */
    private suspend fun replaceInOrder(oldChannelId: String, newChannelId: String) {
        // The key is built from networkId, so each network keeps its own order.
        val key = chat.ramble.domain.repository.AppStateKeys.channelOrder(networkId)
        val current =
            chat.ramble.domain.model.ChannelOrder
                .decode(appStateRepository.get(key))
        val updated =
            chat.ramble.domain.model.ChannelOrder
                .replace(current, oldChannelId, newChannelId)
        // The store is skipped when replacing leaves the order equal, for example when
        // oldChannelId was never in it.
        if (updated == current) return
        appStateRepository.set(
            key,
            chat.ramble.domain.model.ChannelOrder
                .encode(updated),
        )
    }

    /**
     * Drop [channelId] from the network display order.
     * No-op when it never held a place.
     */
    private suspend fun removeFromOrder(channelId: String) {
        val key = chat.ramble.domain.repository.AppStateKeys.channelOrder(networkId)
        val current =
            chat.ramble.domain.model.ChannelOrder
                .decode(appStateRepository.get(key))
        // If the channel is absent, nothing is written back.
        if (channelId !in current) return
        appStateRepository.set(
            key,
            chat.ramble.domain.model.ChannelOrder
                .encode(current - channelId),
        )
    }
}

