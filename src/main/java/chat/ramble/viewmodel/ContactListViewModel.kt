/*
 * Builds the reactive state behind the contact and DM lists and sends route-dependent actions to
 * contacts. Repository and node-slot flows are combined into StateFlows shared in viewModelScope.
 * Heavy work is moved to Dispatchers.Default, and equal results are suppressed before they reach
 * the screen. Traceroute and ping first resolve a route from the contact's presences and the
 * current slots. They then send directly, or emit a route-chooser or connect prompt as a one-shot
 * SharedFlow event. Relay hop counts and backbone membership are recomputed in full from path
 * observations whenever the network list changes.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.BatterySnapshot
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.DmLastMessage
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.pickerLabel
import chat.ramble.domain.relay.NetworkBackbone
import chat.ramble.domain.relay.buildRepeaterSightings
import chat.ramble.domain.relay.defaultTracePlanFor
import chat.ramble.domain.relay.normalizeOutboundPath
import chat.ramble.domain.relay.typicalRelayHops
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.DeviceMetricsHistoryRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.PathObservationRepository
import chat.ramble.util.currentTimeMs

import java.util.HashSet
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Every StateFlow here uses SharingStarted.WhileSubscribed(5000), so its upstream stays active for
 * five seconds after the last collector leaves and restarts from its initial empty value only
 * after that.
 */
class ContactListViewModel(
    internal val contactRepository: ContactRepository,
    internal val nodeManager: NodeManager,
    internal val messageRepository: MessageRepository,
    private val deviceMetricsHistoryRepository: DeviceMetricsHistoryRepository,
    private val debugLog: DebugLogManager,
    private val networkRepository: NetworkRepository,
    private val traceroutePeekStore: TraceroutePeekStore,
    private val pathObservationRepository: PathObservationRepository,
) : BaseViewModel() {

    /** Connected nodes for route resolution and connect-to-contact flows. */
    val readyNodeIds: StateFlow<List<String>> = nodeManager.slots
        .map { slots ->
            slots
                .filter { it.isConnected }
                .map { it.node!!.id }
                .sorted()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Own node hex ids, lowercased; fed into [allContacts]. */
    private val selfHexes: StateFlow<Set<String>> = nodeManager.slots
        .map { slots ->
            slots
                .mapNotNull { it.node?.hexId?.lowercase()?.takeIf(String::isNotEmpty) }
                .toSet()
        }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * Latest presence per contact id, combined with allContacts to produce dedupedContacts.
     */
    val freshestPresenceByContactId: StateFlow<Map<String, ContactNetworkPresence>> =
        contactRepository
            .observeFreshestPresenceByContactId()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * A single shared subscription to the contact table, reused by allContacts, selfGeoPosition
     * and dmContacts so the repository is observed once rather than three times.
     */
    private val rawContacts = contactRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Recomputed whenever either the stored contacts or the set of own hex ids changes, so
     * connecting a new node re-merges the list even if no contact row changed.
     */
    val allContacts: StateFlow<List<Contact>> = rawContacts
        .combine(selfHexes) { contacts, hexes -> allContacts(contacts, hexes) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * distinctUntilChanged runs after the combine, so a presence update that leaves the deduped
     * list equal emits nothing downstream.
     */
    val dedupedContacts: StateFlow<List<Contact>> = allContacts
        .combine(freshestPresenceByContactId) { contacts, presenceMap ->
            dedupedContacts(contacts, presenceMap)
        }
        .flowOn(Dispatchers.Default)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** contactId -> the node the contact is currently seen through. */
    val viaNodeIdByContactId: StateFlow<Map<String, String>> =
        contactRepository
            .observeViaNodeByContactId()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /** Contacts last heard directly. */
    val directContactIds: StateFlow<Set<String>> =
        contactRepository
            .observeDirectContactIds()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /** contact id -> network ids the contact is known on. */
    val networkIdsByContactId: StateFlow<Map<String, Set<String>>> =
        contactRepository.observeNetworkIdsByContactId()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /** Contacts scored as relay backbone on the backbone networks, see [computeBackbone]. */
    val backboneContactIds: StateFlow<Set<String>> =
        networkRepository.observeAll()
            .map { nets -> nets.map { it.id to it.protocol } }
            .distinctUntilChanged()
            .flatMapLatest { nets ->
                flow { backboneContactIds(this@ContactListViewModel, nets) }
            }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /** Own GPS position from the connected nodes and stored contacts; null when unknown. */
    val selfGeoPosition: StateFlow<GeoPosition?> =
        combine(nodeManager.slots, rawContacts) { slots, contacts ->
            SelfGeoPositionFinder()(slots, contacts)
        }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Typical relay hop count per contact, recomputed when the network set
     * changes. Emits empty on any failure; the failure is logged to the
     * debug log (see [computePathHops]). */
    val pathHopsByContactId: StateFlow<Map<String, Int>> =
        networkRepository.observeAll()
            .map { nets -> nets.map { it.id } }
            .distinctUntilChanged()
            .flatMapLatest { netIds ->
                flow { pathHopsByContactId(this@ContactListViewModel, netIds) }
            }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /** Networks the known contacts are on, for the contact-list network filter. */
    val availableNetworksForFilter: StateFlow<List<Network>> = combine(
        networkIdsByContactId,
        networkRepository.observeAll(),
    ) { ids, nets ->
        val byId = nets.associateBy { it.id }
        // Created inside the combine lambda, so it is fresh on every emission. Its add call keeps
        // only the first occurrence of each network id.
        val seen = mutableSetOf<String>()
        // For example, {a: {n1, n2}, b: {n2, n3}} flattens to n1, n2, n3 in first-seen order. Any
        // id with no row in the network table is then dropped by mapNotNull.
        ids.values.asSequence()
            .flatten()
            .filter { seen.add(it) }
            .mapNotNull { byId[it] }
            .toList()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Latest battery reading per contact. */
    val latestBatteryByContact: StateFlow<Map<String, BatterySnapshot>> =
        deviceMetricsHistoryRepository.observeLatestBatteryByContact()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    /**
     * Fired when a traceroute or ping hits a contact with multiple viable
     * connected routes. The screen shows a route chooser; after the user picks
     * a route, the screen calls [confirmRoute] to actually send.
     */
    private val _routePromptRequired = MutableSharedFlow<ContactRoutePrompt>(extraBufferCapacity = 1)
    /**
     * No replay and a one-slot buffer. A prompt emitted while no screen is collecting is dropped,
     * and a second prompt can suspend the sender if the first has not been taken yet.
     */
    val routePromptRequired: SharedFlow<ContactRoutePrompt> = _routePromptRequired.asSharedFlow()

    /**
     * Fired when the contact is reachable only via nodes the user hasn't
     * connected to yet. The screen invites the user to connect one.
     */
    private val _connectPromptRequired = MutableSharedFlow<ConnectPrompt>(extraBufferCapacity = 1)
    /**
     * Same delivery rules as routePromptRequired. The screen must be collecting when the action
     * runs, or the invitation is lost.
     */
    val connectPromptRequired: SharedFlow<ConnectPrompt> = _connectPromptRequired.asSharedFlow()

    /** Last message per DM contact. */
    val dmLastMessages: StateFlow<List<DmLastMessage>> =
        messageRepository.observeLastMessagePerDmContact()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Unread counts per DM contact, rewrapped from the repository's pairs into DmUnreadCount
     * values.
     */
    val unreadDmCounts: StateFlow<List<DmUnreadCount>> =
        messageRepository.observeUnreadCountByDmContact()
            .map { counts -> counts.map { (contactId, count) -> DmUnreadCount(contactId, count) } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Contacts with an active DM thread, with a placeholder Contact for an
     * orphan DM thread so empty threads still show up in the DM list. */
    val dmContacts: StateFlow<List<Contact>> = combine(
        messageRepository.observeActiveDmContactIds(),
        rawContacts,
        messageRepository.observeOrphanDmThreads(),
    ) { activeIds, all, orphans ->
        // An active id resolves to its contact row, else to a placeholder built from its orphan
        // thread; ids with neither are dropped.
        dmContacts(activeIds, all, orphans)
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Writes the local favorite flag first, so it is stored even when no node can be reached.
     */
    fun setFavorite(contactId: String, isFavorite: Boolean) {
        viewModelScope.launch {
            contactRepository.setFavorite(contactId, isFavorite)
            // Best-effort: also set the favorite bit on each node this contact
            // is currently seen through. Nodes we can't reach right now are
            // skipped; the local DB still gets the favorite flag.
            val contact = contactRepository.getById(contactId) ?: return@launch
            // Each presence may point at a different node, so the flag is pushed to every node the
            // contact was last seen through.
            val presences = contactRepository.getPresences(contactId)
            for (presence in presences) {
                // Presences without a last node, and nodes with no bound protocol, are skipped
                // without any log.
                val nodeId = presence.lastNodeId ?: continue
                val protocol = nodeManager.getProtocol(nodeId) ?: continue
                // Any failure on one node is swallowed here, so the loop still continues to the
                // remaining presences.
                runCatching {
                    // Meshtastic addresses the contact by hexUserId and MeshCore by contact id. A
                    // protocol exposing both gets both calls.
                    protocol.meshtastic?.setFavoriteOnNode(contact.hexUserId, isFavorite)
                    protocol.meshcore?.setFavoriteOnNode(contact.id, isFavorite)
                }
            }
        }
    }

    /**
     * Stores the blocked flag locally and then pushes it only to Meshtastic nodes. MeshCore
     * presences are skipped by the null-safe call.
     */
    fun setBlocked(contactId: String, isBlocked: Boolean) {
        viewModelScope.launch {
            contactRepository.setBlocked(contactId, isBlocked)
            // Best-effort: also push the ignored flag to each Meshtastic node
            // the contact is currently seen through.
            val contact = contactRepository.getById(contactId) ?: return@launch
            val presences = contactRepository.getPresences(contactId)
            for (presence in presences) {
                val nodeId = presence.lastNodeId ?: continue
                val protocol = nodeManager.getProtocol(nodeId) ?: continue
                // Per-node failures are swallowed so the remaining presences are still tried.
                runCatching {
                    protocol.meshtastic?.setIgnoredOnNode(contact.hexUserId, isBlocked)
                }
            }
        }
    }

    /**
     * Only the first presence is used. If that presence has no last node or no bound protocol, the
     * request is abandoned without trying later presences.
     */
    fun requestUserInfo(contactId: String) {
        viewModelScope.launch {
            val contact = contactRepository.getById(contactId) ?: return@launch
            // Ask through the node of the first known presence only.
            val presences = contactRepository.getPresences(contactId)
            val primary = presences.firstOrNull() ?: return@launch
            val nodeId = primary.lastNodeId ?: return@launch
            val protocol = nodeManager.getProtocol(nodeId) ?: return@launch
            // Nothing is sent when the node's protocol is not Meshtastic.
            protocol.meshtastic?.requestUserInfo(contact.hexUserId)
        }
    }

    /**
     * Delegates to connectRouteWork in viewModelScope.
     */
    fun connectRoute(prompt: ConnectPrompt) {
        viewModelScope.launch { connectRouteWork(prompt) }
    }

    /**
     * hopLimit is passed through untouched. Null is forwarded as-is to the Meshtastic send.
     */
    fun sendTraceroute(contactId: String, hopLimit: Int? = null) {
        viewModelScope.launch {
            // With no contact row, only a debug log line is written and nothing is sent.
            val contact = contactRepository.getById(contactId) ?: run {
                logTraceroute(
                    nodeId = null,
                    summary = "no contact row for $contactId",
                )
                return@launch
            }
            // The slots are a snapshot taken now. A node that connects later is not seen by this
            // resolution.
            val slots = nodeManager.slots.value
            val presences = contactRepository.getPresences(contactId)
            when (val resolution = resolveContactRoute(contact, presences, slots)) {
                is ContactRouteResolution.Single -> {
                    // Exactly one viable route, so the traceroute is sent without asking the user.
                    performTracerouteSend(contact, resolution.route.networkId, resolution.route.nodeId, hopLimit)
                }
                is ContactRouteResolution.Picker -> {
                    // hopLimit travels in the prompt so confirmRoute can apply it after the user
                    // picks a route.
                    _routePromptRequired.emit(
                        ContactRoutePrompt(
                            contactId = contactId,
                            purpose = ContactRoutePurpose.TRACEROUTE,
                            candidates = resolution.candidates,
                            hopLimit = hopLimit,
                        ),
                    )
                }
                is ContactRouteResolution.ConnectRequired -> {
                    // Reachable only through a node that is not connected. The user is asked to
                    // connect and nothing is sent.
                    _connectPromptRequired.emit(
                        ConnectPrompt(
                            contactId = contactId,
                            purpose = ContactRoutePurpose.TRACEROUTE,
                            candidate = resolution.candidate,
                        ),
                    )
                }
                ContactRouteResolution.None -> {
                    // An empty short name is treated like a missing one, so the log falls back to
                    // the hex user id.
                    val who = contact.shortName?.takeIf { it.isNotEmpty() } ?: contact.hexUserId
                    logTraceroute(
                        nodeId = null,
                        summary = "no viable route to $who (no connected node has presence)",
                    )
                }
            }
        }
    }

    /**
     * Runs after the user picks a route from a ContactRoutePrompt. The chosen node is looked up
     * again in the live slots.
     */
    fun confirmRoute(prompt: ContactRoutePrompt, networkId: String, nodeId: String) {
        viewModelScope.launch {
            val contact = contactRepository.getById(prompt.contactId) ?: return@launch
            val slot = nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }
            // The node may have disconnected or vanished since the prompt was shown. In that case
            // a connect prompt is emitted instead of sending.
            if (slot == null || !slot.isConnected) {
                // When no slot matches, the candidate falls back to an empty network name and the
                // label "device".
                val network = slot?.node
                _connectPromptRequired.emit(
                    ConnectPrompt(
                        contactId = contact.id,
                        purpose = prompt.purpose,
                        candidate = ContactRouteCandidate(
                            networkId = networkId,
                            networkName = network?.network?.name ?: "",
                            nodeId = nodeId,
                            nodeLabel = network?.pickerLabel() ?: "device",
                            isConnected = false,
                        ),
                    ),
                )
                return@launch
            }
            // Only traceroute and ping send from here. For the DM purpose this method only fetches
            // the contact and checks the slot.
            when (prompt.purpose) {
                ContactRoutePurpose.TRACEROUTE ->
                    performTracerouteSend(contact, networkId, nodeId, prompt.hopLimit)
                ContactRoutePurpose.PING ->
                    performPingSend(contact, networkId, nodeId)
                ContactRoutePurpose.DM -> Unit // DM is not sent from here
            }
        }
    }

    /**
     * Pings a contact over Meshtastic. Same chooser flow as [sendTraceroute];
     * status messages surface in the debug console via [logTraceroute].
     */
    fun sendPing(contactId: String) {
        // Same resolution and prompt flow as sendTraceroute, without a hop limit.
        viewModelScope.launch {
            val contact = contactRepository.getById(contactId) ?: run {
                logTraceroute(nodeId = null, summary = "no contact row for $contactId (ping)")
                return@launch
            }
            val slots = nodeManager.slots.value
            val presences = contactRepository.getPresences(contactId)
            when (val resolution = resolveContactRoute(contact, presences, slots)) {
                is ContactRouteResolution.Single ->
                    performPingSend(contact, resolution.route.networkId, resolution.route.nodeId)
                is ContactRouteResolution.Picker ->
                    _routePromptRequired.emit(
                        ContactRoutePrompt(
                            contactId = contactId,
                            purpose = ContactRoutePurpose.PING,
                            candidates = resolution.candidates,
                        ),
                    )
                is ContactRouteResolution.ConnectRequired ->
                    _connectPromptRequired.emit(
                        ConnectPrompt(
                            contactId = contactId,
                            purpose = ContactRoutePurpose.PING,
                            candidate = resolution.candidate,
                        ),
                    )
                ContactRouteResolution.None -> {
                    val who = contact.shortName?.takeIf { it.isNotEmpty() } ?: contact.hexUserId
                    logTraceroute(
                        nodeId = null,
                        summary = "no viable route to $who (ping; no connected node has presence)",
                    )
                }
            }
        }
    }

    /**
     * Each guard that fails logs a reason and returns, so a ping either reaches sendPing or leaves
     * a debug line.
     */
    private suspend fun performPingSend(
        contact: Contact,
        networkId: String,
        nodeId: String,
    ) {
        val protocol = nodeManager.getProtocol(nodeId) ?: run {
            logTraceroute(nodeId, "node $nodeId has no protocol bound (ping)")
            return
        }
        // Ping is Meshtastic-only.
        val meshtastic = protocol.meshtastic ?: run {
            logTraceroute(nodeId, "node $nodeId is not Meshtastic (ping)")
            return
        }
        // A leading "!" is dropped before parsing. For example, "!0000002a" becomes "0000002a",
        // which parses as 42.
        val hex = contact.hexUserId.removePrefix("!")
        // Non-hex ids cannot be turned into a node number, so the ping is abandoned.
        val target = hex.toLongOrNull(radix = 16) ?: run {
            logTraceroute(nodeId, "contact hex $hex not parseable (ping)")
            return
        }
        val who = contact.shortName?.takeIf { it.isNotEmpty() } ?: hex
        logTraceroute(nodeId, "ping → $who")
        try {
            // If this throws, rememberDmRoute below is skipped, so the DM route is only stamped
            // after a ping goes out.
            meshtastic.sendPing(contact.id, target, 0)
            // Stamp the DM route used for the ping.
            contactRepository.rememberDmRoute(contact.id, networkId, nodeId)
        } catch (e: Throwable) {
            // Throwable is caught, so every failure from the send or the route stamp ends up as a
            // log line rather than propagating.
            logTraceroute(nodeId, "ping send threw: ${e.message ?: e::class.simpleName}")
        }
    }

    /**
     * Sends the traceroute over whichever protocols the chosen node exposes. A node exposing both
     * sends on both.
     */
    private suspend fun performTracerouteSend(
        contact: Contact,
        networkId: String,
        nodeId: String,
        hopLimit: Int? = null,
    ) {
        // With no protocol bound to the node, the attempt is logged and nothing else happens, so
        // the peek is not armed.
        val protocol = nodeManager.getProtocol(nodeId) ?: run {
            logTraceroute(nodeId, "node $nodeId has no protocol bound")
            return
        }
        val hex = contact.hexUserId.removePrefix("!")
        // May be null. This only disables the Meshtastic branch, since MeshCore addresses the
        // contact by id.
        val target = hex.toLongOrNull(radix = 16)
        val who = contact.shortName?.takeIf { it.isNotEmpty() } ?: hex
        logTraceroute(nodeId, "→ $who")

        // Set only after a send call returns. A later exception leaves it true when an earlier
        // protocol already sent, so the peek is still armed.
        var sent = false
        // Only the MeshCore send yields a tag. A Meshtastic-only traceroute arms the peek with
        // null.
        var requestTag: String? = null
        try {
            // Meshtastic needs a numeric node num for the target.
            if (target != null) {
                val meshtastic = protocol.meshtastic
                if (meshtastic != null) {
                    meshtastic.sendTraceroute(hex, target, 0, hopLimit)
                    sent = true
                }
            }
            // MeshCore: trace along the planned path when one is known,
            // otherwise send a bare trace.
            val meshcore = protocol.meshcore
            // Reads this contact's presence on the chosen network. Missing presences or paths
            // become empty lists before planning.
            if (meshcore != null) {
                val presence = contactRepository.getPresence(contact.id, networkId)
                val outboundPath = presence?.outboundPath ?: emptyList()
                val inboundPath = presence?.inboundPath ?: emptyList()
                // Planning reads the full contact table on every send.
                val plan = defaultTracePlanFor(contact, outboundPath, inboundPath, contactRepository.getAll())
                // A null plan means no usable path, so an empty byte array is sent as a bare
                // trace.
                requestTag = if (plan == null) {
                    meshcore.sendTraceVia(contact.id, ByteArray(0))
                } else {
                    meshcore.sendTraceVia(
                        contact.id,
                        plan.wireBytes(),
                        plan.outLegLen,
                        PathTestMeta(
                            normalizeOutboundPath(outboundPath, contact),
                            plan.targetHex,
                            plan.returnLeg,
                        ).toJson(),
                        plan.pathSz,
                    )
                }
                // MeshCore counts as sent once sendTraceVia returns, whichever of the two forms
                // was used.
                sent = true
            }
            // Skipped whenever either send throws, because the catch below jumps past it.
            contactRepository.rememberDmRoute(contact.id, networkId, nodeId)
        } catch (e: Throwable) {
            // A null exception message falls back to the exception's class name.
            logTraceroute(nodeId, "send threw: ${e.message ?: e::class.simpleName}")
        }

        // Arm the peek only after a send went out.
        if (sent) {
            // Runs after the try and catch, only when at least one protocol returned from its
            // send.
            traceroutePeekStore.begin(contact, requestTag)
        }
    }

    /**
     * All traceroute and ping status lines go through here as OUT entries, prefixed with
     * "traceroute: ".
     */
    private fun logTraceroute(nodeId: String?, summary: String) {
        // The label comes from whatever slot currently holds that node. If none does, the label is
        // an empty string.
        val node = nodeId?.let { id ->
            nodeManager.slots.value.firstOrNull { it.node?.id == id }?.node
        }
        // A null nodeId is logged under the placeholder "(traceroute)".
        debugLog.log(
            nodeId = nodeId ?: "(traceroute)",
            nodeShortName = node?.shortName ?: "",
            direction = DebugLogEntry.Direction.OUT,
            summary = "traceroute: $summary",
        )
    }

    /**
     * Runs in viewModelScope, so the caller does not wait for the write to finish.
     */
    fun setDmRead(contactId: String, read: Boolean) {
        viewModelScope.launch { SetDmReadAction(this@ContactListViewModel)(contactId, read) }
    }

    /** Delete the DM conversation with this contact. */
    fun deleteDmConversation(contactId: String) {
        // Deletes the messages for this DM contact through the message repository, without waiting
        // for the write.
        viewModelScope.launch {
            messageRepository.deleteForDmContact(contactId)
        }
    }

    /**
     * Holds the shared look-back window used by both relay scorings.
     */
    companion object {
        /** Rolling window (30 days) of path observations the relay scoring considers. */
        private const val RELAY_SCORE_WINDOW_MS = 30L * 24 * 3600 * 1000
    }

    /** Typical relay hop count per contact, from the path observations of the
     * given networks within [RELAY_SCORE_WINDOW_MS]. Repeaters without a
     * typical hop count are left out.
     */
    internal suspend fun computePathHops(netIds: List<String>): Map<String, Int> {
        // Runs inside flatMapLatest, so a new network list cancels any scoring still in progress.
        return try {
            // With no networks, no observations are queried at all.
            if (netIds.isEmpty()) return emptyMap()
            // Cutoff is now minus 2,592,000,000 ms, which is 30 × 24 × 3600 × 1000. The 30L keeps
            // the product in Long, because it exceeds Int's maximum of 2,147,483,647.
            val cutoff = currentTimeMs() - RELAY_SCORE_WINDOW_MS
            val paths = pathObservationRepository.getForNetworksSince(netIds, cutoff)
            val contacts = contactRepository.getAll()
            // Sightings are grouped per contact. Contacts for which typicalRelayHops returns null
            // get no entry, rather than a zero.
            buildRepeaterSightings(paths, contacts)
                .mapNotNull { (contactId, sightings) ->
                    typicalRelayHops(sightings)?.let { contactId to it }
                }
                .toMap()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so flatMapLatest can cancel the computation. Otherwise the
            // broad Exception catch below would swallow it.
            throw e
        } catch (e: Exception) {
            // No annotations is better than crashing; log so the failure is visible.
            debugLog.log(
                nodeId = "",
                nodeShortName = "",
                direction = DebugLogEntry.Direction.EVENT,
                summary = "Relay hop scoring failed: ${e.message}",
            )
            // Failure yields an empty map, so the screen shows no hop annotations instead of stale
            // ones.
            emptyMap()
        }
    }

    /** The relay-backbone contact set over the given (network id, protocol)
     * pairs: per network, neighbor edges plus (for APRS) the hops of inbound
     * routes within [RELAY_SCORE_WINDOW_MS], scored via [NetworkBackbone].
     */
    internal suspend fun computeBackbone(nets: List<Pair<String, NodeProtocol>>): Set<String> {
        // Recomputed only when the list of backbone networks changes. Later changes to contacts,
        // edges or slots do not trigger a new scoring.
        return try {
            // One timestamp is shared by the APRS cutoff and every NetworkBackbone call, so all
            // networks are scored against the same instant.
            val now = currentTimeMs()
            val contacts = contactRepository.getAll()
            // Own node hexes, so self is never credited.
            val selfNodeIds = nodeManager.slots.value
                .mapNotNull { slot -> slot.node?.hexId?.lowercase()?.takeIf { it.isNotEmpty() } }
                .toSet()
            // One inbound-route scan shared across the APRS networks, grouped by network.
            val aprsByNetwork = if (nets.any { it.second == NodeProtocol.APRS }) {
                // A single query covers every APRS network, grouped by network id. It is skipped
                // when none of the networks is APRS.
                pathObservationRepository.getDistinctInboundRoutesSince(now - RELAY_SCORE_WINDOW_MS)
                    .groupBy { it.networkId }
            } else {
                emptyMap()
            }
            val result = HashSet<String>()
            // Each network is scored independently, and the results are unioned.
            for ((netId, protocol) in nets) {
                // first() takes one snapshot of the observed edges rather than following later
                // updates.
                val edges = contactRepository.observeNeighborEdges(netId).first()
                val aprsHops = if (protocol == NodeProtocol.APRS) {
                    // An APRS network with no inbound routes in the window contributes an empty
                    // hop list.
                    aprsByNetwork[netId].orEmpty().map { it.hops }
                } else {
                    emptyList()
                }
                // Contacts with presence on this network.
                val presenceIds = contactRepository.observePresenceByContactIdForNetwork(netId)
                    .first().keys
                // Receives this network's edges, APRS hops, presence ids and own node ids, all
                // evaluated at the shared timestamp.
                val networkContacts = NetworkBackbone.contactIds(
                    protocol = protocol,
                    edges = edges,
                    routes = aprsHops,
                    contacts = contacts,
                    restrictToContactIds = presenceIds,
                    ownHexes = selfNodeIds,
                    nowMs = now,
                )
                // A contact that is backbone on any one of the networks ends up in the set.
                result.addAll(networkContacts)
            }
            result
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in computePathHops, so cancellation from
            // flatMapLatest is not treated as a scoring failure.
            throw e
        } catch (e: Exception) {
            debugLog.log(
                nodeId = "",
                nodeShortName = "",
                direction = DebugLogEntry.Direction.EVENT,
                summary = "Backbone scoring failed: ${e.message}",
            )
            // Any failure empties the whole set, even if some networks had already been scored.
            emptySet()
        }
    }
}
