/*
 * Runs one MeshCore connection session. `start` resets the per-session state, loads the region
 * names, contact lookups and contact cursor, and keeps region names and channel assignments in
 * sync through flows launched in the caller's scope. It then sends a device query and handles
 * every incoming packet until the link fails or the scope is cancelled. Failures other than
 * cancellation become a fatal `ProtocolEvent.Error`, and cleanup always runs afterwards.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MeshCoreRegionRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshtastic.ProtocolEvent
import java.util.LinkedHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * MeshCore protocol implementation: drives the handshake with a MeshCore device
 * over a [MeshCoreFramer] and emits [ProtocolEvent]s.
 */
class MeshCoreProtocol(
    internal val nodeId: String,
    private val nodeRepository: NodeRepository,
    private val channelAssignmentRepository: ChannelAssignmentRepository,
    private val contactRepository: ContactRepository,
    private val meshCoreRegionRepository: MeshCoreRegionRepository,
    private val liveChannelsEnabled: Boolean,
    internal val framer: MeshCoreFramer,
) {

    /**
     * The extra buffer lets up to 64 events queue for slow collectors before `emit` has to
     * suspend.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>(extraBufferCapacity = 64)

    /**
     * Reset to false at every `start`, so each session must learn the default scope again.
     */
    private val _defaultScopeKnown = MutableStateFlow(false)

    /**
     * Copied from the stored node at `start` and stays null when the node isn't found. It is
     * volatile so that other threads see the latest value.
     */
    @Volatile
    private var cachedNetworkId: String? = null

    /**
     * The point from which the contact walk resumes. It is 0 when the node or its stored value is
     * absent, so the walk then covers everything.
     */
    private var contactsSinceCursor: Long = 0L

    /** The connection scope passed to [start]. */
    private var protocolScope: CoroutineScope? = null

    /**
     * Cleared at `start` so that no scope applied in an earlier session counts as already applied.
     */
    private var lastAppliedScope: AppliedScope? = null

    /**
     * Entries without a `messageId` are failed and dropped at `start`, while entries that have one
     * carry over between sessions.
     */
    internal val pendingSends = ArrayDeque<PendingSend>()

    @Volatile
    internal var knownRegionNames: List<String> = emptyList()

    /**
     * Keys are trimmed, lowercased long names of MeshCore contacts only. For example, "  Alice "
     * maps under "alice", and a later contact with the same name overwrites the earlier one.
     */
    private val contactNameToId = LinkedHashMap<String, String>()

    /**
     * Keys are lowercased hex user ids for contacts of every protocol.
     */
    private val hexToContactId: MutableMap<String, String> = HashMap()

    // --- Handshake state machine ---
    private enum class Phase { DEVICE_QUERY, APP_START, SET_TIME, LOAD_CONTACTS, LOAD_CHANNELS, READY }

    /**
     * Null until `start` runs, which begins the handshake at `DEVICE_QUERY`.
     */
    private var phase: Phase? = null

    suspend fun start(
        scope: CoroutineScope,
        sinceTimestampMs: Long
    ) {
        protocolScope = scope
        phase = Phase.DEVICE_QUERY
        lastAppliedScope = null
        _defaultScopeKnown.value = false

        // Load the shared region dictionary and keep it current.
        knownRegionNames = meshCoreRegionRepository.getAll()
        // Launched in the connection scope, so it stops when that scope is cancelled.
        meshCoreRegionRepository.observeAll()
            .onEach { handleRegionNames(it) }
            .launchIn(scope)

        // Reconcile the channel list as the assignments change (live-channels
        // mode only).
        if (liveChannelsEnabled) {
            // Mapping to a `List` gives `distinctUntilChanged` a content comparison, so
            // `handleChannelChanges` runs only when the assignments really change.
            channelAssignmentRepository.observeForNode(nodeId)
                .map { it.toList() }
                .distinctUntilChanged()
                .onEach { handleChannelChanges(it) }
                .launchIn(scope)
        }

        // Fail any queued-but-unsent sends — they can't run on a fresh session.
        pendingSends.forEach { if (it.messageId == null) it.completion?.complete(false) }
        // The waiters are completed with false before removal, so none of them is left hanging.
        pendingSends.removeAll { it.messageId == null }

        // Build a name→id map from known MeshCore contacts for display name resolution
        val knownContacts = contactRepository.getAll()
        knownContacts.forEach { contact ->
            hexToContactId[contact.hexUserId.lowercase()] = contact.id
            if (contact.protocol == NodeProtocol.MESHCORE) {
                contact.longName?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
                    contactNameToId[name.lowercase()] = contact.id
                }
            }
        }
        contactNameToId.evictIfNeeded(500)

        // Resume an incremental contact walk from the cursor the previous
        // connection persisted.
        val node = nodeRepository.getById(nodeId)
        cachedNetworkId = node?.networkId
        contactsSinceCursor = node?.meshcoreContactsSince ?: 0L

        val deviceQuery = framer.buildDeviceQuery()
        // The query is sent before collection starts, and its reply is handled by `handlePacket`
        // in the loop below.
        framer.send(deviceQuery)

        try {
            // Receive loop: runs until the link fails or the scope is cancelled.
            framer.incomingPackets.collect { packet -> handlePacket(packet, sinceTimestampMs) }
        } catch (e: Exception) {
            // Cancellation is rethrown without an Error event, because a normal shutdown isn't a
            // failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            _events.emit(
                ProtocolEvent.Error(
                    e.message ?: "Disconnected",
                    true
                )
            )
            // Rethrown after the event so the caller still sees the failure.
            throw e
        } finally {
            // `NonCancellable` lets the cleanup's suspending calls finish even when the scope has
            // been cancelled.
            withContext(NonCancellable) { cleanupAfterFailure() }
        }
    }

    /** A short description of a feed event; channel info and binary responses show only their type. */
    internal fun feedSummary(event: MeshCorePacketParser.Event): String = when (event) {
        is MeshCorePacketParser.Event.ChannelInfo,
        is MeshCorePacketParser.Event.BinaryResponse -> event::class.simpleName ?: "Event"
        else -> event.toString().take(300)
    }

}
