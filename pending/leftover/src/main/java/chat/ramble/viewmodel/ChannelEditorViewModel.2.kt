/*
 * Backs the channel editor for one network: it merges the network, node, device channels,
 * assignments and unsaved draft ids into one `Editor` state, and derives each public read-only
 * flow from it. Draft rows, errors and the busy flag live in private mutable flows. Read helpers
 * take the protocol from the current snapshot, so each one returns a fallback until the network is
 * known. `addChannel` validates the input, then writes the channel and its network link one at a
 * time under a mutex.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ChannelCategory
import chat.ramble.domain.model.ChannelInput
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.classifyChannel
import chat.ramble.domain.model.label
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.protocol.LiveChannels
import chat.ramble.protocol.ShareLink
import chat.ramble.protocol.ShareLinkParser
import chat.ramble.protocol.SharedChannel
import chat.ramble.util.generateUuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChannelEditorViewModel(
    private val networkId: String,
    private val channelRepository: ChannelRepository,
    private val networkChannelRepository: NetworkChannelRepository,
) : BaseViewModel() {
    /**
     * Ids of rows the user has added but not saved. They exist only here, and the combine below
     * turns them into rows.
     */
    private val drafts = MutableStateFlow<List<String>>(emptyList())

    private val _writeError = MutableStateFlow<String?>(null)

    /**
     * Per-row error messages, keyed by row id, so that discarding a draft can drop its message.
     */
    private val _rowErrors = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * True only while `addChannel` is writing. It is set after validation passes and reset in a
     * finally block.
     */
    private val _isBusy = MutableStateFlow(false)

    /**
     * One reactive source for the editor's reads; [snapshot] is its current value and
     * [project] derives the public flows from it.
     */
    private val editor: StateFlow<Editor> = combine(
        networkUpdates,
        nodeUpdates,
        channels,
        networkChannels,
        drafts,
    ) { networkValue, nodeValue, deviceChannels, assignments, draftIds ->
        Editor(
            network = networkValue,
            node = nodeValue,
            deviceChannels = deviceChannels,
            assignments = assignments,
            draftIds = draftIds,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, Editor())

    /**
     * Every projection below starts at its `initial` value until the first `Editor` reaches it
     * through `map`.
     */
    val rows: StateFlow<List<Row>> =
        project(emptyList()) { it.rows }

    val network: StateFlow<Network?> =
        project<Network?>(null) { it.network }

    val activeNode: StateFlow<Node?> =
        project<Node?>(null) { it.node }

    val nodeCachesChannels: StateFlow<Boolean> =
        project(true) { it.nodeCachesChannels }

    /**
     * Starts as not full with an empty label, so no switch is blocked for capacity before real
     * data arrives.
     */
    val capacity: StateFlow<Capacity> =
        project(Capacity(0, 0, isFull = false, label = "")) { it.capacity }

    val missingPublicChannel: StateFlow<SharedChannel?> =
        project<SharedChannel?>(null) { it.missingPublicChannel }

    /** Serializes [addChannel] so two adds never run at once. */
    private val addMutex = Mutex()

    /**
     * Set from validation messages and cleared at the start of each add or by `clearAddError`.
     */
    private val _addError = MutableStateFlow<String?>(null)

    val addError: StateFlow<String?> = _addError

    /**
     * Goes up by one after each successful add. An `Int` StateFlow emits only on a new value, so
     * each add gives a distinct tick that observers can react to.
     */
    private val _addedTick = MutableStateFlow(0)

    val addedTick: StateFlow<Int> = _addedTick
}
