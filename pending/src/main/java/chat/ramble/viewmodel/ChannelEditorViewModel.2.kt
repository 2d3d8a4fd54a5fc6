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
                protocol -> ChannelLinkImport(link.channels, problem = null)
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
                                        networkChannelId = networkChannel,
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
}
