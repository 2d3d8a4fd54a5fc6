/*
 * Derives the node settings screen's state for one node id as read-only StateFlows. Most values
 * start from the node's live connection slot in NodeManager, joined with repository streams and
 * the cached device config sections. Each flow is shared with WhileSubscribed(5_000), so upstream
 * work stops five seconds after the last collector leaves and restarts on the next one. Flows
 * reading config sections also combine configCacheRevision, so they recompute when new sections
 * arrive. Editable state lives in private MutableStateFlows, and only their read-only views are
 * exposed.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.functionallyMatches
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshcore.MeshCoreAutoAdd
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.util.PublicKeyDisplay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import chat.ramble.domain.model.MeshtasticPresetTable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.mapLatest
import chat.ramble.protocol.aprs.AprsRegionDefaults
import android.app.Application
import androidx.lifecycle.SavedStateHandle
import chat.ramble.domain.model.ChannelInput
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.protocol.meshtastic.PositionPrecisionLimits
import kotlinx.coroutines.withTimeoutOrNull
import chat.ramble.protocol.meshcore.MeshCoreProtocol
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Channel
import kotlinx.coroutines.NonCancellable
import kotlin.Lazy
import kotlin.Triple

/**
 * Settings screen state for one node: connection, battery, retry policy, clock sync, channels,
 * identities, position and precision values, all derived as state flows.
 */
class NodeSettingsViewModel(
	internal val nodeId: String,
	internal val nodeManager: NodeManager,
	private val nodeRepository: NodeRepository,
	internal val channelRepository: ChannelRepository,
	internal val channelAssignmentRepository: ChannelAssignmentRepository,
	internal val networkChannelRepository: NetworkChannelRepository,
	internal val networkRepository: NetworkRepository,
	private val identityRepository: IdentityRepository,
	internal val contactRepository: ContactRepository,
	internal val appStateRepository: AppStateRepository,
	private val aprsIdentities: AprsIdentities,
) : BaseViewModel() {
    // ── apply state ───────────────────────────────────────────────────────────

    /**
     * Apply progress exposed to the UI.
     *
     * [Running] carries the current phase and the seconds elapsed since the
     * apply started. [Done] and [Error] end an apply.
     */
    sealed class ApplyState {
        /**
         * Idle is the state before any apply has run.
         */
        object Idle : ApplyState()
        data class Running(
            val phase: NodeManager.ApplyNetworkPhase,
            val elapsedSeconds: Int,
        ) : ApplyState()
        object Done : ApplyState()
        /**
         * Error carries its message as a string for the UI to display.
         */
        data class Error(val message: String) : ApplyState()
    }

    // ── channel editor ────────────────────────────────────────────────────────

    // Snapshot of a single channel slot for the channel editor: its assignment,
    // channel and notification level.
    data class ChannelSlot(
        val assignment: ChannelAssignment,
        val channel: Channel,
        // Per-channel notification override; defaults to ALL.
        val notificationLevel: ChannelNotificationLevel = ChannelNotificationLevel.ALL,
    )

    // One row of the channel editor: the slot index, its current channel slot if
    // any, whether the slot is public, and its position precision bits.
    data class EditableChannelSlot(
        val slotIndex: Int,
        val current: ChannelSlot?,
        val isPublic: Boolean,
        val positionPrecisionBits: Int? = null,
    )

    data class NetworkChannelChoice(
        val channel: Channel,
        val assignment: ChannelAssignment?,
    ) {
        /**
         * True only when an assignment exists and is not live; a null assignment gives false.
         */
        val isOnNode: Boolean get() = assignment != null && !assignment.isLive
    }

    // Coordinates are stored as degrees scaled by 10^7.
    data class FixedPositionSnapshot(
        val latitudeE7: Int,
        val longitudeE7: Int,
        val altitudeMeters: Int,
        val reportedByNode: Boolean = false,
    ) {
        /**
         * For example, a latitudeE7 of 515000000 gives 51.5 degrees.
         */
        val latitude: Double get() = latitudeE7 / 1e7
        val longitude: Double get() = longitudeE7 / 1e7
    }

	/**
	 * Picks the first slot whose node id equals nodeId; null when the node has no slot. With
	 * duplicate ids, the earliest in the list wins.
	 */
	val slot: StateFlow<ConnectionSlot?> =
		nodeManager.slots
			.map { list -> list.firstOrNull { it.node?.id == nodeId } }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	/**
	 * Null whenever slot is null, so every flow built on node also sees null when the slot
	 * disappears.
	 */
	val node: StateFlow<Node?> = slot.map { it?.node }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// APRS station label for the node's network; "N0CALL" until one is known.
	val aprsStationLabel: StateFlow<String> by lazy {
		// The lazy delegate delays this combine until first access, after `node` below is
		// initialised; an eager initializer here would run before `node` is assigned. With no
		// node, no network, or no callsign for that network id, the label falls back to "N0CALL".
		combine(node, aprsIdentities.byNetwork) { n, byNetwork ->
			n?.network?.let { byNetwork[it.id] }?.address?.text ?: "N0CALL"
		}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), "N0CALL")
	}

	/**
	 * A missing slot reads as Disconnected rather than null, so downstream checks can always
	 * compare against a concrete state.
	 */
	val connectionState: StateFlow<ConnectionState> =
		slot
			.map { it?.state ?: ConnectionState.Disconnected }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), ConnectionState.Disconnected)

	/**
	 * Null both when there is no slot and when the slot reports no battery level.
	 */
	val batteryLevel: StateFlow<Int?> =
		slot
			.map { it?.batteryLevel }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	/**
	 * Only the exact stored string "1" enables this; a missing key or any other value reads as
	 * false.
	 */
	val shortNameForwarding: StateFlow<Boolean> =
		appStateRepository.observe(AppStateKeys.shortNameForwarding(nodeId))
			.map { it == "1" }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), false)

	/**
	 * A node with no stored choice reports the STANDARD policy's storage value, so the key is
	 * never null.
	 */
	val retryPolicyKey: StateFlow<String> =
		appStateRepository.observe(AppStateKeys.meshCoreRetries(nodeId))
			.map { it ?: MeshCoreDmRetryPolicy.STANDARD.storageValue }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), MeshCoreDmRetryPolicy.STANDARD.storageValue)

	/**
	 * Exposes every policy the enum defines, in declaration order, as the choices to show.
	 */
	val retryPolicies: List<MeshCoreDmRetryPolicy> = MeshCoreDmRetryPolicy.entries

	val retryAirtimeNote: String =
		"Extra retries use more airtime. Each try is sent again over the mesh, " +
			"and a flood try is relayed by every repeater that hears it."

	// Device clock + "sync clock" action.
	internal val clockSyncRequestedAt = kotlinx.coroutines.flow.MutableStateFlow<Long?>(null)

	/**
	 * Recomputes when the slot changes or a sync request is set or cleared.
	 */
	val nodeClock: StateFlow<NodeClock?> =
		combine(slot, clockSyncRequestedAt) { s, requestedAt ->
			val currentSlot = s ?: return@combine null
			// Clock state exists only for MeshCore nodes; other protocols and a slot without a
			// node give null.
			if (currentSlot.node?.protocol != NodeProtocol.MESHCORE) {
				null
			} else {
				// syncing is true while the slot's clock was read before the sync request.
				nodeClock(currentSlot, requestedAt)
			}
		}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// MeshCore "allow new contacts from the mesh" toggle; null on non-MeshCore.
	val autoAdd: StateFlow<MeshCoreAutoAdd?> =
		connectionState
			.transformLatest {
				// transformLatest cancels the previous collection on every connection state change
				// and looks up the protocol again. A protocol object replaced on reconnect is
				// therefore picked up, and a vanished one yields null.
				val meshcore = nodeManager.getProtocol(nodeId)?.meshcore
				if (meshcore == null) {
					emit(null)
				} else {
					// Re-read whenever the connection state changes.
					meshcore.autoAdd.collect { emit(it) }
				}
			}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// Whether the MeshCore radio's contact table is full.
	val contactsFull: StateFlow<Boolean> =
		connectionState
			.transformLatest {
				// Same restart-on-state-change pattern as autoAdd; without a MeshCore protocol the
				// table counts as not full.
				val meshcore = nodeManager.getProtocol(nodeId)?.meshcore
				if (meshcore == null) {
					emit(false)
				} else {
					// Forwards every value until the next connection state change cancels this
					// collection.
					meshcore.contactsFull.collect { emit(it) }
				}
			}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), false)

	// The node's path-hash mode, for display only. Null on non-MeshCore.
	val pathHashMode: StateFlow<Int?> =
		connectionState
			.transformLatest {
				// Looked up fresh per connection state so a new session's pathHashMode flow is the
				// one collected.
				val meshcore = nodeManager.getProtocol(nodeId)?.meshcore
				if (meshcore == null) {
					emit(null)
				} else {
					// Re-read whenever the connection state changes.
					meshcore.pathHashMode.collect { emit(it) }
				}
			}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// Display string for the node's public key/Node ID, formatted by protocol.
	val publicKeyDisplay: StateFlow<String> =
		combine(
			slot,
			identityRepository.observeAll(),
		) { s, allIdentities ->
			val node = s?.node ?: return@combine ""
			// Each branch returns "" when the key can't be read yet, such as before the security
			// section is cached or when formatting fails.
			when (node.protocol) {
				NodeProtocol.MESHTASTIC -> {
					val proto = nodeManager.getProtocol(nodeId) ?: return@combine ""
					val meshtastic = proto.meshtastic ?: return@combine ""
					// The security section comes from the device config cache; until it has
					// arrived nothing can be shown.
					val securityBytes = meshtastic.cachedSecuritySection() ?: return@combine ""
					// Prefer the public key of a saved identity holding the node's private key.
					val bytes =
						DeviceConfigSerializer
							.readSecurityPrivateKey(securityBytes)
							?.let { privateKey -> allIdentities.firstOrNull { it.privateKey.contentEquals(privateKey) }?.publicKey }
							?: DeviceConfigSerializer.readSecurityPublicKey(securityBytes)
					// If no saved identity's private key matches the device's, or the device has
					// no private key, the public key stored in the security section is used
					// instead.
					PublicKeyDisplay.full(bytes, NodeProtocol.MESHTASTIC) ?: return@combine ""
				}

				// The key comes straight from the live MeshCore session; a null key or protocol
				// gives "".
				NodeProtocol.MESHCORE -> {
					val meshcore = nodeManager.getProtocol(nodeId)?.meshcore
					PublicKeyDisplay.full(meshcore?.selfPublicKey(), NodeProtocol.MESHCORE) ?: return@combine ""
				}

				// APRS has no public key to display.
				NodeProtocol.APRS -> {
					""
				}
			}
		}.flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), "")

	/**
	 * Built once with the same repositories, so placement logic shares this view model's data
	 * sources.
	 */
	val placement = ChannelPlacement(nodeManager, channelRepository, channelAssignmentRepository, networkChannelRepository)

	// Auto-connect toggle.
	val autoConnect: StateFlow<Boolean> =
		node
			.map { it?.userExplicitlyDisconnected?.not() ?: true }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), true)

	// Stored channels of this node, each with the notification level of its network channel.
	val channels: StateFlow<List<ChannelSlot>> =
		combine(
			channelAssignmentRepository.observeForNode(nodeId),
			channelRepository.observeAll(),
			networkChannelRepository.observeAll(),
			node,
		) { assignments, allChannels, allNetworkChannels, currentNode ->
			val network = currentNode?.network ?: return@combine emptyList()
			// An assignment whose channel id is absent from the channel list is dropped rather
			// than shown half-filled.
			assignments.mapNotNull { assignment ->
				val channel =
					allChannels.firstOrNull { it.id == assignment.channelId }
						?: return@mapNotNull null
				// A network channel links when it carries this channel on this node's network. If
				// several match, the first one's level is shown.
				val linked =
					allNetworkChannels.filter { nc ->
						nc.networkId == network.id && nc.channelId == channel.id
					}
				// The level is ALL when no network channel links.
				ChannelSlot(
					assignment = assignment,
					channel = channel,
					notificationLevel = linked.map { it.notificationLevel }.firstOrNull() ?: ChannelNotificationLevel.ALL,
				)
			}
		}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

	// The channels of the node's network, each with its assignment on this node when it has one.
	@OptIn(ExperimentalCoroutinesApi::class)
	val networkChannels: StateFlow<List<NetworkChannelChoice>> =
		node
			.map { it?.networkId }
			.distinctUntilChanged()
			.flatMapLatest { networkId ->
				if (networkId == null) {
					flowOf(emptyList())
				} else {
					combine(
						networkChannelRepository.observeForNetwork(networkId),
						channelRepository.observeAll(),
						channelAssignmentRepository.observeForNode(nodeId),
					) { links, allChannels, assignments ->
						val byId = allChannels.associateBy { it.id }
						links.mapNotNull { link ->
							byId[link.channelId]?.let { channel ->
								NetworkChannelChoice(channel, assignments.firstOrNull { it.channelId == channel.id })
							}
						}.sortedBy { it.channel.name.lowercase() }
					}
				}
			}.flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

	// One row per editable slot — occupied or empty. Meshtastic is a fixed 8-slot grid; MeshCore
	// lists its occupied slots plus the first free one below its group channel limit.
	val editableSlots: StateFlow<List<EditableChannelSlot>> =
		combine(
			channels,
			node,
			nodeManager.configCacheRevision,
		) { mergedChannels, currentNode, _ ->
			// Index by the channel's own slot, not list position: with gaps (slot 0 empty,
			// slot 1 set) a positional index misplaces real channels.
			val bySlot = mergedChannels.associateBy { it.assignment.slotIndex }
			// No node means no rows; the combine also reruns on configCacheRevision so precision
			// values refresh.
			val protocol = currentNode?.protocol ?: return@combine emptyList()
			val network: Network? = currentNode.network

			// Position precision stored in the cached channel section; null when not cached.
			fun precisionBitsFor(slotIndex: Int): Int? {
				// Precision is Meshtastic-only; an uncached channel section gives null, and a
				// cached one without a precision value gives 0.
				if (protocol != NodeProtocol.MESHTASTIC) return null
				val section =
					nodeManager.getProtocol(currentNode.id)?.meshtastic?.cachedChannelSection(slotIndex)
						?: return null
				return DeviceConfigSerializer.readChannelPositionPrecision(section) ?: 0
			}

			// Example for MeshCore with maxGroupChannels 4 and slots 0 and 2 used: rows 0, 2 and
			// an empty row 1.
			when (protocol) {
				// Always slots 0 to 7, each filled from bySlot or left empty, whatever the stored
				// assignments are.
				NodeProtocol.MESHTASTIC -> {
					(0 until 8).map { i ->
						val ch = bySlot[i]
						// isPublic needs an occupied slot and a network whose public
						// channel matches it.
						EditableChannelSlot(
							slotIndex = i,
							current = ch,
							isPublic = ch != null && network != null && network.matchesPublicChannel(ch.channel),
							positionPrecisionBits = precisionBitsFor(i),
						)
					}
				}

				// Occupied rows come sorted by slot index; they are not limited by
				// maxGroupChannels.
				NodeProtocol.MESHCORE -> {
					val occupied =
						mergedChannels.sortedBy { it.assignment.slotIndex }.map { ch ->
							EditableChannelSlot(
								slotIndex = ch.assignment.slotIndex,
								current = ch,
								isPublic = network != null && network.matchesPublicChannel(ch.channel),
								positionPrecisionBits = null,
							)
						}
					// Null when the MeshCore session isn't available; the limit then counts as 0
					// and no empty row is offered.
					val limit = nodeManager.getProtocol(currentNode.id)?.meshcore?.maxGroupChannels
					// Only the lowest free index below the limit gets a row; when every index is
					// used, no empty row is added.
					val empty =
						(0 until (limit ?: 0))
							.firstOrNull { it !in bySlot }
							?.let { EditableChannelSlot(slotIndex = it, current = null, isPublic = false, positionPrecisionBits = null) }
					occupied + listOfNotNull(empty)
				}

				// APRS nodes have no editable channel slots.
				NodeProtocol.APRS -> {
					emptyList()
				}
			}
		}.flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

	// Networks this node can be assigned, favorites first.
	@OptIn(ExperimentalCoroutinesApi::class)
	val availableNetworks: StateFlow<List<Network>> =
		node
			.filterNotNull()
			.map { it.protocol }
			.distinctUntilChanged()
			.transformLatest { protocol ->
				networkRepository.observeForProtocol(protocol)
					.map { networks -> networks.sortedBy { it.name.lowercase() } }
					.collect { emit(it) }
			}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

	// Whether the node's radio profile and channels match its associated network.
	// No network, no live connection, or the radio config isn't loaded yet → no drift to show.
	val nodeMatchesAssociatedNetwork: StateFlow<Boolean> =
		combine(node, connectionState, channels) { currentNode, state, cs ->
			val net = currentNode?.network ?: return@combine true
			// Drift is checked only while Connected; every other state reports a match.
			if (state !is ConnectionState.Connected) return@combine true
			// The config cache may still hold zeros before it is populated, so functional drift
			// only counts once it is actually loaded.
			val configLoaded =
				currentNode.bandwidth.let { it != null && it > 0 } &&
					currentNode.spreadFactor.let { it != null && it > 0 }
			// Example: bandwidth still 0 in the cache counts as not loaded, so the flow reports a
			// match instead of a false mismatch.
			if (!configLoaded) return@combine true
			// Reports a match only when the network functionally matches the node and
			// publicChannelNameDrift over the stored channels is false.
			net.functionallyMatches(currentNode) && !publicChannelNameDrift(net, cs)
		}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), true)

	// Null = no pending apply. Non-null = the network the user tapped apply for, awaiting
	// confirmation.
	private val _pendingApply = kotlinx.coroutines.flow.MutableStateFlow<Network?>(null)

	/**
	 * Read-only view; only this class can set or clear the pending network.
	 */
	val pendingApply: StateFlow<Network?> = _pendingApply.asStateFlow()

	/**
	 * Starts at Idle and is written only from inside this class.
	 */
	private val _applyState =
		kotlinx.coroutines.flow.MutableStateFlow<ApplyState>(
			ApplyState.Idle,
		)

	val applyState: StateFlow<ApplyState> = _applyState.asStateFlow()

	/**
	 * Backing flag for isSaving; exposed read-only.
	 */
	private val _isSaving = kotlinx.coroutines.flow.MutableStateFlow(false)

	val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

	// Reconnect-card button label; null when no reconnect is pending.
	private val _reconnectStatus = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

	/**
	 * Exposed read-only; null hides the reconnect card's button label.
	 */
	val reconnectStatus: StateFlow<String?> = _reconnectStatus.asStateFlow()

	// Inline validation error for an open param edit; null when there is none.
	internal val _editParamsError = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

	/**
	 * Exposed read-only; cleared to null when no edit error applies.
	 */
	val editParamsError: StateFlow<String?> = _editParamsError.asStateFlow()

	// Identities of this node's protocol; all of them while the node is unknown.
	val identities: StateFlow<List<Identity>> =
		combine(identityRepository.observeAll(), node) { all, currentNode ->
			filterIdentitiesByProtocol(all, currentNode)
		}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

	// Whether this MeshCore node's live public key is already among the saved identities.
	val nodeIdentitySaved: StateFlow<Boolean> =
		combine(slot, identityRepository.observeAll()) { s, allIdentities ->
			val node = s?.node ?: return@combine false
			// Only MeshCore nodes are checked; other protocols and a missing live key report
			// false.
			if (node.protocol != NodeProtocol.MESHCORE) return@combine false
			val liveKey =
				nodeManager.getProtocol(nodeId)?.meshcore?.selfPublicKey()
					?: return@combine false
			// Compares key bytes by content, and only against saved MeshCore identities that have
			// a public key.
			allIdentities.any {
				it.protocol == NodeProtocol.MESHCORE &&
					it.publicKey?.contentEquals(liveKey) == true
			}
		}.flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), false)

	// Whether setting the radio profile needs a channel takeover acknowledgement.
	val needsRadioTakeoverAck: StateFlow<Boolean> =
		node
			.map { it?.protocol == NodeProtocol.MESHTASTIC }
			.distinctUntilChanged()
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), false)

	// The last explicit channel write's failure (null = none).
	private val _channelWriteError = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

	val channelWriteError: StateFlow<String?> = _channelWriteError.asStateFlow()

	// Channels are editable live when the node is on the channel watch or its firmware supports
	// live channel writes.
	val channelWatch: StateFlow<Boolean> =
		nodeManager.channelWatchNodeIds
			.map { nodeId in it }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), false)

	/**
	 * Either condition is enough; with no node only the channel watch can enable live editing.
	 */
	val liveChannels: StateFlow<Boolean> =
		combine(channelWatch, node) { watched, n ->
			watched || (n != null && nodeManager.supportsLiveChannels(n))
		}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), false)

	// Spinner state for a live channel write in progress.
	private val _channelsApplying = kotlinx.coroutines.flow.MutableStateFlow(false)

	val channelsApplying: StateFlow<Boolean> = _channelsApplying.asStateFlow()

	// The node's GPS broadcast mode, read from the cached device config. Off until the config
	// arrives; follows configCacheRevision so it refreshes as sections arrive.
	val positionMode: StateFlow<DeviceConfigSerializer.PositionMode> =
		combine(
			slot,
			nodeManager.configCacheRevision,
		) { s, _ ->
			s
		}.runningFold(
			DeviceConfigSerializer.PositionMode.OFF,
			{ previous, s ->
				val n = s?.node
				// runningFold is seeded with OFF and emits it first, then folds each slot update
				// into the previous mode.
				when {
					// A slot without a node keeps the last mode instead of resetting it.
					n == null -> {
						previous
					}

					// Non-Meshtastic nodes have no GPS broadcast mode, so they reset to OFF.
					n.protocol != NodeProtocol.MESHTASTIC -> {
						DeviceConfigSerializer.PositionMode.OFF
					}

					else -> {
						val m = nodeManager.getProtocol(n.id)?.meshtastic
						val section = m?.cachedPositionSection()
						// An uncached position section keeps the previous mode; the next
						// configCacheRevision bump retries the read.
						if (section == null) {
							previous
						} else {
							DeviceConfigSerializer.readPositionMode(section, n.phoneProvidesPosition)
						}
					}
				}
			},
		).flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), DeviceConfigSerializer.PositionMode.OFF)

	// The node's stored fixed-position coordinates, stored as degrees * 1e7; null when unset.
	val fixedPosition: StateFlow<FixedPositionSnapshot?> =
		node
			.map {
				// Both stored coordinates are paired so the fix can be built only when latitude
				// and longitude are both set.
				Triple(
					it?.fixedLatitudeE7,
					it?.fixedLongitudeE7,
					it?.fixedAltitudeMeters,
				)
			}.distinctUntilChanged()
			.transformLatest { (lat, lon, alt) ->
				if (lat == null || lon == null) {
					emit(null)
				} else {
					// Coordinates are stored as degrees times 1e7. Example: 515000000 becomes 51.5
					// degrees. A missing altitude reads as 0 m.
					emit(FixedPositionSnapshot(latitudeE7 = lat, longitudeE7 = lon, altitudeMeters = alt ?: 0))
				}
			}.flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// The primary channel's (channel 0) stored position precision (Meshtastic); null on other
	// protocols. Keeps the last value while the channel section isn't cached.
	val primaryChannelPrecisionBits: StateFlow<Int?> =
		combine(
			slot,
			nodeManager.configCacheRevision,
		) { s, _ ->
			s
		}.runningFold(
			null,
			{ previousBits: Int?, s: ConnectionSlot? ->
				val n = s?.node
				// Same fold as positionMode, seeded with null, reading channel 0's section
				// instead.
				when {
					n == null -> {
						previousBits
					}

					n.protocol != NodeProtocol.MESHTASTIC -> {
						null
					}

					else -> {
						// Channel 0 is the primary channel; its cached section supplies the stored
						// precision.
						val section = nodeManager.getProtocol(n.id)?.meshtastic?.cachedChannelSection(0)
						if (section == null) {
							previousBits
						} else {
							// A cached section with no precision value reads as 0, not null.
							DeviceConfigSerializer.readChannelPositionPrecision(section) ?: 0
						}
					}
				}
			},
		).flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// Plain-English label for the stored precision bits, or null when unset.
	val primaryChannelPrecisionLabel: StateFlow<String?> =
		primaryChannelPrecisionBits
			.map { it?.let { bits -> channelPrecisionLabel(bits) } }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// Plain-English description built from the precision label, or null when unset.
	val primaryChannelPrecisionDescription: StateFlow<String?> =
		primaryChannelPrecisionLabel
			.map { it?.let { label -> "Location is shared to within $label." } }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// Highest precision, in bits, the primary (broadcast) channel allows; 15 by default.
	val primaryChannelMaxPrecisionBits: StateFlow<Int> =
		combine(
			channels,
			node.map { it?.firmwareVersion }.distinctUntilChanged(),
		) { cs, firmwareVersion ->
			// The slot 0 channel's key and the firmware decide; 15 without a slot 0 channel.
			primaryChannelMaxPrecisionBits(cs, firmwareVersion.orEmpty())
		}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), 15)

	// Whether this radio is allowed to opt channels into the MQTT uplink (LoRa config okToMqtt).
	// Read from the cached LoRa section; false until known and on other protocols.
	val okToMqtt: StateFlow<Boolean> =
		combine(
			slot,
			nodeManager.configCacheRevision,
		) { s, _ ->
			s
		}.runningFold(
			false,
			{ previous: Boolean, s: ConnectionSlot? ->
				val n = s?.node
				// Same fold pattern as positionMode, seeded with false, reading the cached LoRa
				// section.
				when {
					n == null -> {
						previous
					}

					n.protocol != NodeProtocol.MESHTASTIC -> {
						false
					}

					else -> {
						// A missing LoRa section or protocol keeps the previous value rather than
						// flipping back to false.
						nodeManager.getProtocol(n.id)?.meshtastic?.cachedLoraSection()?.let {
							DeviceConfigSerializer.readLoRaOkToMqtt(it)
						} ?: previous
					}
				}
			},
		).distinctUntilChanged()
			.flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), false)

	// Whether this node currently has a stored own position to re-share. A failed read counts
	// as "no stored position".
	val hasStoredOwnPosition: StateFlow<Boolean> =
		slot
			.map { it?.node }
			.distinctUntilChanged { a, b -> a?.hexId == b?.hexId && a?.fixedLatitudeE7 == b?.fixedLatitudeE7 }
			.transformLatest { n ->
				// The lookup restarts only when the node's hex id or fixed latitude changes; no
				// node means no stored position.
				with(HasStoredOwnPositionFlatMap(this@NodeSettingsViewModel)) { invoke(n) }
			}.distinctUntilChanged()
			.flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), false)

    // --- settings ------------------------------------------------------------

    /** Writes the identity section (identity, shared channel precision, position, MQTT opt-in) in one edit transaction. */
    private fun applyIdentityChanges(
        identityId: String?,
        precisionBits: Int?,
        hasFixedPosition: Boolean,
        fixedLatE7: Int?,
        fixedLonE7: Int?,
        fixedAltM: Int,
        locationMode: DeviceConfigSerializer.PositionMode?,
        okToMqtt: Boolean?,
        needsRadioWrite: Boolean,
        onIdentityError: (String?) -> Unit,
    ) {
        viewModelScope.launch {
            // needsRadioWrite is handed to the transaction as whether it drops the link, so every
            // write below runs within that single transaction.
            withContext(NonCancellable) { nodeManager.inEditTransaction(nodeId, needsRadioWrite) {
                if (identityId != null) {
                    // onIdentityError is only called when an identity was requested; success
                    // passes null.
                    val result = nodeManager.applyIdentity(nodeId, identityId)
                    // A null message clears any earlier identity error.
                    onIdentityError(result.exceptionOrNull()?.let { it.message ?: "The node did not take the identity." })
                }
                if (precisionBits != null) {
                    // Position precision lives on the primary channel (slot 0).
                    val slot = channels.value.firstOrNull { it.assignment.slotIndex == 0 }
                    if (slot != null) {
                        // Reusing the current name and PSK means only the precision changes.
                        writeChannelAt(0, slot.channel.name, slot.channel.psk, precisionBits)
                    }
                }
                // A fixed position takes precedence over locationMode and needs both coordinates
                // non-null, or !! throws.
                if (hasFixedPosition) {
                    nodeManager.applyFixedPosition(nodeId, fixedLatE7!!, fixedLonE7!!, fixedAltM)
                } else if (locationMode != null) {
                    nodeManager.applyPositionConfig(nodeId, locationMode)
                }
                if (okToMqtt != null) {
                    nodeManager.applyOkToMqtt(nodeId, okToMqtt)
                }
            } }
        }
    }

    fun applyRadioOverrides() {
        viewModelScope.launch {
            val started = currentTimeMs()
            // Wait for the node to come back connected, publishing the elapsed seconds once a second meanwhile.
            val reconnected = coroutineScope {
                // Elapsed is floored to seconds: 2500 ms after start publishes 2.
                val tickJob = launch {
                    while (true) {
                        val elapsed = ((currentTimeMs() - started) / 1000L).toInt()
                        _applyState.value = ApplyState.Running(NodeManager.ApplyNetworkPhase.RECONNECTING, elapsed)
                        delay(1000L)
                    }
                }
                try {
                    // Suspends until some slot holds this node in the Connected state and returns
                    // the slots list.
                    nodeManager.slots.first { slots ->
                        slots.any { it.node?.id == nodeId && it.state is ConnectionState.Connected }
                    }
                } finally {
                    // coroutineScope waits for its children, so without this cancel the endless
                    // tick loop would keep it from ever returning.
                    tickJob.cancel()
                }
            }
            _applyState.value = ApplyState.Done
        }
    }

    fun setShortNameForwarding(enabled: Boolean) {
        viewModelScope.launch {
            val key = AppStateKeys.shortNameForwarding(nodeId)
            // Disabling deletes the key instead of storing a false value.
            if (enabled) appStateRepository.set(key, "1") else appStateRepository.delete(key)
            // Enabling forwarding here means the user has found the feature, so the hint is done.
            if (enabled) appStateRepository.set("hint:shortNameForwarding", "done")
        }
    }

    /**
     * Persist the MeshCore DM retry policy choice for this node.
     */
    fun setRetryPolicy(storageValue: String) {
        launchQuietly("Set retry policy") {
            applyRetryPolicy(storageValue)
        }
    }

    fun syncClock() {
        // With no protocol, nothing is recorded, so nodeClock keeps its previous value.
        val proto = nodeManager.getProtocol(nodeId) ?: return
        // Set synchronously before the write is launched, which starts the nodeClock read without
        // waiting for setDeviceTimeMs to finish.
        clockSyncRequestedAt.value = currentTimeMs()
        viewModelScope.launch {
            try {
                syncClock(proto)
            } catch (e: Exception) {
                // The generic catch would otherwise swallow cancellation, so it is rethrown to let
                // the coroutine stop normally.
                if (e is CancellationException) throw e
                // Clock-set not supported or failed — leave skew as-is.
            }
        }
    }

    /** Sets the MeshCore path hash mode; failures are ignored. */
    fun setPathHashMode(mode: Int) {
        viewModelScope.launch {
            try {
                // Does nothing when there is no protocol or it has no meshcore part; pathHashMode
                // only changes once selfInfo reports the new value.
                nodeManager.getProtocol(nodeId)?.meshcore?.setPathHashMode(mode)
            } catch (e: CancellationException) {
                // Cancellation is caught first and rethrown so the broader Exception catch below
                // cannot absorb it.
                throw e
            } catch (e: Exception) {
                // Not supported or failed — keep the current mode.
            }
        }
    }

    /** Writes the MeshCore auto-add config to the connected node. */
    fun setAutoAdd(config: MeshCoreAutoAdd) {
        viewModelScope.launch {
            val mc =
                nodeManager.getProtocol(nodeId)?.meshcore
                    ?: return@launch
            // autoAdd reloads only when the slot emits, so this write does not show up in that
            // flow by itself.
            mc.setAutoAdd(config)
        }
    }

    /**
     * Computes whether the connected node's public channel name has drifted from the associated
     * network's stored name. Pure function.
     */
    private fun publicChannelNameDrift(
        net: Network,
        slots: List<ChannelSlot>,
    ): Boolean {
        // Reports drift only when all of these hold: the network has a public channel with a
        // stored key, its stored name is not a standard preset name, and some slot carries the
        // same key but reports an empty name.
        if (!net.hasPublicChannel) return false
        val psk = net.publicChannelPsk ?: return false
        if (MeshtasticPresetTable.isStandardPublicChannelName(net.publicChannelName)) return false
        // contentEquals compares the key bytes, not the array references. For example, a stored
        // name "Hikers" with a matching slot key and deviceReportedName "" gives true, while the
        // same slot under a standard preset name gives false at the check above.
        return slots.any { it.channel.psk.contentEquals(psk) && it.assignment.deviceReportedName.isEmpty() }
    }

    /**
     * Explicit action: apply settings and reconnect.
     * Errors are surfaced via [reconnectStatus].
     */
    fun saveAndReconnect() {
        viewModelScope.launch {
            // isSaving is raised before the status text is set and stays true for the whole
            // reconnect.
            _isSaving.value = true
            _reconnectStatus.value = "Applying settings..."
            try {
                nodeManager.reconnectAfterSettings(nodeId)
                // On success the status is cleared to null rather than given a success message.
                _reconnectStatus.value = null
            } catch (e: Exception) {
                // Any failure is reported as text built from the exception message, which may be
                // null.
                _reconnectStatus.value = "Reconnect failed: ${e.message}"
            } finally {
                // Runs on success and on failure, so the saving flag is always lowered once the
                // call ends.
                _isSaving.value = false
            }
        }
    }

    /** Explicit action: reboot the device. */
    fun rebootNode() {
        viewModelScope.launch {
            _isSaving.value = true
            _reconnectStatus.value = "Rebooting node..."
            try {
                // rebootNode reports failure in two ways: as a failed Result or by throwing. Both
                // lead to a "Reboot failed" message.
                val result = nodeManager.rebootNode(nodeId)
                // A successful Result yields null here, which clears the status.
                _reconnectStatus.value = result.exceptionOrNull()?.let { "Reboot failed: ${it.message}" }
            } catch (e: Exception) {
                _reconnectStatus.value = "Reboot failed: ${e.message}"
            } finally {
                // Lowers the shared saving flag whichever way the reboot ended.
                _isSaving.value = false
            }
        }
    }

    /** Radio overrides chosen in the picker, applied once the user confirms
     * the pending apply. */
    private var pendingRadioOverrides: Triple<Int?, Int?, Int?>? = null

    fun setAutoConnect(enabled: Boolean) {
        viewModelScope.launch {
            nodeManager.setAutoConnect(nodeId, enabled)
        }
    }

    /** Picks [network] for the node. A network that already matches the node
     * is associated and the radio overrides applied at once; otherwise the
     * choice waits as a pending apply for the user to confirm. */
    fun pickNetwork(
        network: Network,
        codingRate: Int,
        txPower: Int,
        role: Int? = null
    ) {
        viewModelScope.launch {
            // The node is read inside the coroutine, and if no node is loaded the pick is dropped
            // with no state change.
            val current = node.value ?: return@launch
            val isCurrent = current.networkId == network.id
            val pickerReadyForPin = !nodeMatchesAssociatedNetwork.value
            // Example: re-picking the node's own network while nodeMatchesAssociatedNetwork is
            // false still raises the alert, so the full apply runs. Picking a different network
            // that functionally matches the node skips the alert.
            val needsAlert = !network.functionallyMatches(current) ||
                (isCurrent && pickerReadyForPin)

            if (!needsAlert) {
                // An already-current network is not associated again, but the overrides are
                // applied in both cases.
                if (!isCurrent) nodeManager.associateNetwork(nodeId, network.id)
                applyRadioOverrides(codingRate, txPower, role)
            } else {
                // The overrides are kept beside the pending network so confirmPendingApply can
                // pass them on to applyNetwork.
                pendingRadioOverrides = Triple(codingRate, txPower, role)
                _pendingApply.value = network
            }
        }
    }

    fun cancelPendingApply() {
        _pendingApply.value = null
        pendingRadioOverrides = null
    }

    fun confirmPendingApply() {
        // With nothing pending there is nothing to confirm, for example after a cancel.
        val net = _pendingApply.value ?: return
        val overrides = pendingRadioOverrides
        // Pending state is cleared synchronously before the launch, so a second confirm returns
        // early instead of starting another apply.
        _pendingApply.value = null
        pendingRadioOverrides = null
        viewModelScope.launch {
            // Shows progress at once, before NodeManager reports its first phase.
            _applyState.value = ApplyState.Running(NodeManager.ApplyNetworkPhase.PROTOCOL_WRITE, 0)
            val current = node.value
            // The boolean says whether the network is already the node's current one. The last
            // three arguments are coding rate, tx power and role, and they are null when no
            // overrides were stored.
            val apply = nodeManager.applyNetwork(
                nodeId, net.id,
                (current?.networkId == net.id),
                overrides?.first,
                overrides?.second,
                overrides?.third,
            ) { phase, remaining ->
                _applyState.value = ApplyState.Running(phase, remaining)
            }
            // Success sets Done. A failure sets Error with the exception's message, or a fixed
            // fallback text if the exception has none.
            if (apply.isSuccess) _applyState.value = ApplyState.Done
            apply.exceptionOrNull()?.let { e ->
                _applyState.value = ApplyState.Error(e.message ?: "Apply failed")
            }
        }
    }

    /** Re-applies the node's current network, leaving the radio overrides at
     * their defaults. */
    fun reapplyCurrentNetwork() {
        viewModelScope.launch {
            val current = node.value ?: return@launch
            // A node with no associated network has nothing to re-apply, so the state stays
            // unchanged.
            val netId = current.networkId ?: return@launch
            _applyState.value = ApplyState.Running(NodeManager.ApplyNetworkPhase.PROTOCOL_WRITE, 0)
            // Passes true because this is the current network, and sends no radio overrides.
            val apply = nodeManager.applyNetwork(
                nodeId, netId,
                true,
            ) { phase, remaining ->
                _applyState.value = ApplyState.Running(phase, remaining)
            }
            if (apply.isSuccess) _applyState.value = ApplyState.Done
            apply.exceptionOrNull()?.let { e ->
                _applyState.value = ApplyState.Error(e.message ?: "Apply failed")
            }
        }
    }

    /**
     * Nothing else returns the state to Idle after Done or Error.
     */
    fun clearApplyState() { _applyState.value = ApplyState.Idle }

    /** Apply a saved identity to the node. [onError] gets the failure
     * message, or null on success. */
    fun applyIdentityToNode(identityId: String, onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            val result = nodeManager.applyIdentity(nodeId, identityId)
            // onError runs on both outcomes: it receives null on success, otherwise the
            // exception's message or the fallback text.
            onError(result.exceptionOrNull()?.let {
                it.message ?: "The node did not take the identity."
            })
        }
    }

    /** Saves this node's identity to the identity library. [onError] gets the
     * failure message, or null on success. */
    fun saveNodeIdentityToLibrary(onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            val result = nodeManager.saveNodeIdentityToLibrary(nodeId)
            // Here a failure whose exception has no message also passes null.
            onError(result.exceptionOrNull()?.message)
        }
    }

    /**
     * Saves a new network when [networkId] is null, otherwise updates that
     * network (routed through [NodeManager]).
     */
    fun saveNetwork(
        networkId: String?,
        protocol: NodeProtocol,
        name: String,
        color: Int?,
        bandwidthHz: Int?,
        spreadFactor: Int?,
        frequencyHz: Long?,
        frequencySlot: Int?,
        region: Int?,
        publicChannelName: String = "",
        publicChannelPsk: ByteArray? = null,
        publicChannelSlotIndex: Int = 0,
        community: String = "",
        baud: Int? = null,
    ) {
        // Reject an APRS network whose frequency isn't allowed or whose baud
        // rate isn't valid.
        if (protocol == NodeProtocol.APRS) {
            // The check runs before the coroutine starts, so a rejected APRS network returns
            // without saving and without calling back.
            val f = frequencyHz
            if (f == null || !AprsRegionDefaults.isAllowedFrequency(f) ||
                baud == null || !AprsRegionDefaults.isValidBaud(baud)) {
                return
            }
        }
        viewModelScope.launch {
            // A null id inserts a network with the given protocol. The update path passes no
            // protocol, so an existing network's protocol is not changed here.
            if (networkId == null) {
                nodeManager.insertNetwork(
                    protocol = protocol,
                    name = name,
                    color = color,
                    bandwidthHz = bandwidthHz,
                    spreadFactor = spreadFactor,
                    frequencyHz = frequencyHz,
                    frequencySlot = frequencySlot,
                    region = region,
                    publicChannelName = publicChannelName,
                    publicChannelPsk = publicChannelPsk,
                    publicChannelSlotIndex = publicChannelSlotIndex,
                    community = community,
                    baud = baud,
                )
            } else {
                nodeManager.updateNetwork(
                    networkId = networkId,
                    name = name,
                    color = color,
                    bandwidthHz = bandwidthHz,
                    spreadFactor = spreadFactor,
                    publicChannelName = publicChannelName.ifBlank { null },
                    publicChannelPsk = publicChannelPsk,
                    frequencyHz = frequencyHz,
                    frequencySlot = frequencySlot,
                    region = region,
                    community = community,
                    baud = baud,
                )
            }
        }
    }

    fun deleteNetwork(id: String) {
        viewModelScope.launch { networkRepository.delete(id) }
    }

    /**
     * Removes the contacts belonging to [networkId], optionally keeping
     * favorites.
     */
    fun removeContactsForNetwork(networkId: String, preserveFavorites: Boolean) {
        viewModelScope.launch {
            nodeManager.removeContactsForNetwork(networkId, preserveFavorites)
        }
    }

    /** Tells the node manager that the radio takeover has been acknowledged. */
    fun acknowledgeRadioTakeover() {
        viewModelScope.launch {
            nodeManager.acknowledgeRadioTakeover(nodeId)
        }
    }

    fun applyRadioOverrides(codingRate: Int, txPower: Int, role: Int? = null) {
        viewModelScope.launch {
            // The state is set to Running before the manager call, so the screen shows progress
            // even if the write suspends for a long time.
            _applyState.value = ApplyState.Running(NodeManager.ApplyNetworkPhase.PROTOCOL_WRITE, 0)
            // A success value of true means the connection is being re-established, so the flow
            // moves on to the reconnect wait. A success value of false ends with Done at once.
            nodeManager.applyRadioOverrides(nodeId, codingRate, txPower, role).fold(
                onSuccess = { reconnecting ->
                    if (!reconnecting) {
                        _applyState.value = ApplyState.Done
                        return@fold
                    }
                    _applyState.value = ApplyState.Running(NodeManager.ApplyNetworkPhase.RECONNECTING, 0)
                    val fence = currentTimeMs()
                    val reconnected = withTimeoutOrNull(30_000) { awaitReconnect(fence) }
                    _applyState.value = if (reconnected != null) ApplyState.Done
                    else ApplyState.Error("Reconnect timed out")
                },
                onFailure = { e ->
                    _applyState.value = ApplyState.Error(e.message ?: "Apply failed")
                },
            )
        }
    }

    // Returns once the node is connected again since [fence].
    private suspend fun awaitReconnect(fence: Long) =
        slot.first { (it?.state as? ConnectionState.Connected)?.sinceMs?.let { since -> since >= fence } == true }

    fun updateTcpParams(host: String, port: Int) {
        viewModelScope.launch { applyTcpParams(host, port) }
    }

    fun clearEditParamsError() { _editParamsError.value = null }

    fun setChannelNotificationLevel(assignmentId: String, level: ChannelNotificationLevel) {
        viewModelScope.launch {
            // The local named node holds the channel assignment, not a Node.
            val node = channelAssignmentRepository.getById(assignmentId) ?: return@launch
            val n = nodeRepository.getById(node.nodeId) ?: return@launch
            // A missing assignment, node or network id ends the call silently, with no error state
            // set.
            val networkId = n.networkId ?: return@launch
            // Looks up the per-network channel record, creating it if needed, so the level can be
            // stored even when no record existed before.
            val jc = networkChannelRepository.findOrCreate(networkId, node.channelId)
            networkChannelRepository.setNotificationLevel(jc, level)
        }
    }

    /**
     * Commit a validated channel write to [slotIndex] on [node].
     */
    private fun setChannelAt(slotIndex: Int, name: String, psk: ByteArray?, positionPrecisionBits: Int? = null) {
        viewModelScope.launch {
            writeChannelAt(slotIndex, name, psk, positionPrecisionBits)
        }
    }

    /** Shared slot-write core for the add and edit flows. */
    private suspend fun writeChannelAt(slotIndex: Int, name: String, psk: ByteArray?, positionPrecisionBits: Int? = null) {
        // Returns without writing if the node flow has not emitted yet.
        val node = node.value ?: return
        placement.writeChannelAt(node, slotIndex, name, psk, positionPrecisionBits)
    }

    /** Validate and add a Meshtastic channel (PSK input forms). */
    fun setMeshtasticChannelAt(
        slotIndex: Int,
        name: String,
        pskBase64: String,
        positionPrecisionBits: Int? = null,
    ) {
        // Clears any earlier message first, so a valid retry does not keep showing a stale error.
        _channelWriteError.value = null
        when (val result = ChannelInput.validateMeshtastic(name, pskBase64)) {
            is ChannelInput.Result.Invalid -> _channelWriteError.value = result.message
            is ChannelInput.Result.Ok -> setChannelAt(slotIndex, result.name, result.psk, positionPrecisionBits)
        }
    }

    /** Highest position precision allowed for this input's key and the node's firmware. */
    fun meshtasticMaxPrecisionBits(name: String, pskBase64: String): Int {
        // Uses the same validation as the write path, so the limit is computed from the exact key
        // that would be stored.
        val result = ChannelInput.validateMeshtastic(name, pskBase64)
        // Valid input gets a limit from the decoded key and the node's firmware version, which is
        // null if the node is not loaded. Invalid input gets the fixed value 15 without consulting
        // the node.
        return when (result) {
            is ChannelInput.Result.Ok -> PositionPrecisionLimits.maxBitsFor(result.psk, node.value?.firmwareVersion)
            is ChannelInput.Result.Invalid -> 15
        }
    }

    /** Key derived from [name], Base64-encoded. */
    fun meshtasticDerivedKeyBase64(name: String): String? = ChannelInput.derivedKeyBase64(name)

    fun meshcoreDerivedKeyHex(name: String): String? = ChannelInput.derivedKeyHex(name)

    fun meshcoreGenerateKeyHex(): String = ChannelInput.generateKeyHex()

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

    /**
     * Applies [keptChannelIds] as the channels of this node. When the node takes channel writes,
     * [primaryChannelId] is moved or written into slot 0 first. Duplicate assignments of a channel
     * are dropped, dropped channels release their assignments that are not live, and kept channels
     * are put on the node or marked cached. Stops as soon as a channel write reports an error.
     * Does nothing for APRS nodes.
     */
    private suspend fun applyChannelsNow(
        primaryChannelId: String?,
        keptChannelIds: Set<String>,
    ) {
        val n = node.value ?: return
        if (n.protocol == NodeProtocol.APRS) return
        // Stop as soon as a channel write has reported an error.
        fun failed() = _channelWriteError.value != null
        val watching = nodeManager.watchesChannels(this.nodeId)
        // Meshtastic nodes always get the primary written to the node; other protocols only when
        // the manager watches this node's channels.
        val writesToNode = n.protocol == NodeProtocol.MESHTASTIC || watching
        // Picks how a dropped channel is released later: marked not cached when true, taken off
        // the node otherwise.
        val writesConfig = watching || nodeManager.supportsLiveChannels(n)

        if (writesToNode && primaryChannelId != null) {
            val assignments = channelAssignmentRepository.getForNode(this.nodeId)
            val slot0 = assignments.firstOrNull { it.slotIndex == 0 }
            // Also true when no slot-0 assignment exists, because a null channel id never equals a
            // non-null primary id.
            if (slot0?.channelId != primaryChannelId) {
                // The primary channel already has an assignment on this node: move it to slot 0.
                val moving = assignments.firstOrNull { it.channelId == primaryChannelId }
                if (moving != null) {
                    setPrimaryNow(moving.id)
                } else {
                    // Otherwise put the current slot-0 channel back on the node if it is kept,
                    // then write the primary channel into slot 0.
                    val chosen = channelRepository.getById(primaryChannelId) ?: return
                    val parked = slot0
                        ?.channelId
                        ?.takeIf { it in keptChannelIds }
                        ?.let { channelRepository.getById(it) }
                    // A false result from either write ends the apply.
                    if (parked != null && !putOnNode(n, parked, watching)) return
                    if (!writeSlotZero(n, chosen)) return
                }
                if (failed()) return
            }
        }

        // Read again because the primary step may have changed this node's assignments.
        val assignments = channelAssignmentRepository.getForNode(this.nodeId)
        val byChannel = assignments.groupBy { it.channelId }
        // Assignments of each channel, on-node rows first; the first one is the one kept.
        val onNode = byChannel.mapValues { (_, rows) ->
            rows.sortedWith(ChannelAssignment.ON_NODE_FIRST)
        }
        // Set plus list yields a set, so each id appears once. Example: kept {A, B}, assignments
        // for B and C, primary A gives offered B, C. The primary is never touched by later passes.
        val offered = (keptChannelIds + assignments.map { it.channelId }).filter { it != primaryChannelId }
        // Ids missing from the channel repository are skipped. adopt is null when the channel has
        // no assignment on this node.
        val channels = offered.mapNotNull { channelId ->
            channelRepository.getById(channelId)?.let { it to onNode[channelId]?.first() }
        }

        // Drop every assignment of a channel except the one kept for it.
        for ((channel, adopt) in channels) {
            for (a in onNode[channel.id].orEmpty().filter { it.id != adopt?.id }) {
                dropDuplicate(n, a, watching)
                if (failed()) return
            }
        }

        // Dropped channels: release their assignments that are not live.
        for ((channel, adopt) in channels) {
            if (channel.id in keptChannelIds) continue
            // Live assignments of dropped channels stay untouched, and so do channels without an
            // assignment.
            if (adopt == null || adopt.isLive) continue
            if (writesConfig) {
                setCachedNow(adopt.id, cached = false)
            } else {
                takeOffNode(n, adopt)
            }
            if (failed()) return
        }

        // Kept channels: put the ones without an assignment on the node, mark live ones cached.
        for ((channel, adopt) in channels) {
            if (channel.id !in keptChannelIds) continue
            if (adopt == null) {
                if (!putOnNode(n, channel, watching)) return
            } else if (adopt.isLive) {
                setCachedNow(adopt.id, cached = true)
            }
            if (failed()) return
        }
    }

    /**
     * Collects the slots already assigned to this node and takes the lowest free one. Watching
     * uses slots 1 to 63. Meshtastic uses slots 1 to 7, so slot 0 is never chosen. For example, if
     * slots {0,1,2} are taken, a Meshtastic node gets slot 3.
     */
    private suspend fun putOnNode(n: Node, channel: chat.ramble.domain.model.Channel, watching: Boolean): Boolean {
        val taken = channelAssignmentRepository.getForNode(n.id).map { it.slotIndex }.toSet()
        val protocol = nodeManager.getProtocol(n.id)
        // Pick the first slot the node does not already use.
        val slot = if (watching) {
            (1 until 64).firstOrNull { it !in taken }
        } else {
            when (n.protocol) {
                NodeProtocol.MESHTASTIC -> (1 until 8).firstOrNull { it !in taken }
                else -> protocol?.meshcore
                    ?.let { (0 until it.maxGroupChannels).firstOrNull { candidate -> candidate !in taken } }
            }
        } ?: run {
            _channelWriteError.value = "The node has no free channel slot. Turn another channel off first."
            return false
        }
        return writeSlot(n, slot, channel)
    }

    private suspend fun writeSlotZero(n: Node, channel: chat.ramble.domain.model.Channel): Boolean {
        return writeSlot(n, 0, channel)
    }

    /**
     * Meshtastic reports true once writeChannelAt returns. MeshCore needs a connection and the
     * node's acceptance. APRS always returns false and sets no message.
     */
    private suspend fun writeSlot(n: Node, slot: Int, channel: chat.ramble.domain.model.Channel): Boolean { return when (n.protocol) {
        NodeProtocol.MESHTASTIC -> {
            writeChannelAt(slot, channel.name, channel.psk)
            true
        }
        NodeProtocol.MESHCORE -> {
            val protocol = nodeManager.getProtocol(n.id)?.meshcore ?: run {
                _channelWriteError.value = "Connect the node to edit channels."
                return false
            }
            // A channel with no psk makes this return false without setting an error message.
            val wrote = protocol.sendSetChannel(slot, channel.name, channel.psk ?: return false)
            if (!wrote) {
                _channelWriteError.value = "The node rejected the channel write."
                return false
            }
            true
        }
        NodeProtocol.APRS -> false
    } }

    /**
     * Node-side removal must succeed before the assignment is deleted locally. APRS and the
     * refusal to remove Meshtastic slot 0 both leave the repositories untouched.
     */
    private suspend fun takeOffNode(n: Node, a: ChannelAssignment) {
        val protocol = nodeManager.getProtocol(n.id)
        if (protocol == null) {
            _channelWriteError.value = "Connect the node to edit channels."
            return
        }
        when (n.protocol) {
            NodeProtocol.MESHTASTIC -> {
                if (a.slotIndex == 0) {
                    _channelWriteError.value = "The primary channel stays on the node."
                    return
                }
                protocol.meshtastic?.sendDeleteChannel(a.slotIndex)
            }
            NodeProtocol.MESHCORE -> {
                val removed = protocol.meshcore?.sendDeleteChannel(a.slotIndex)
                if (removed != true) {
                    _channelWriteError.value = "The node rejected the channel removal."
                    return
                }
            }
            NodeProtocol.APRS -> return
        }
        // The assignment is deleted first, so deleteOrphans can then treat its channel as
        // unreferenced.
        channelAssignmentRepository.delete(a.id)
        channelRepository.deleteOrphans()
    }

    private suspend fun dropDuplicate(n: Node, a: ChannelAssignment, watching: Boolean) {
        // Live or watching assignments are only removed locally, with no write to the node.
        // Watching also refreshes the app channels for this view model's node.
        if (a.isLive || watching) {
            channelAssignmentRepository.delete(a.id)
            if (watching) nodeManager.refreshAppChannels(nodeId)
        } else {
            takeOffNode(n, a)
        }
    }

    fun setPublicChannelSlotIndex(slotIndex: Int) {
        // Does nothing if there is no current node or if the node has no network id.
        viewModelScope.launch {
            val n = node.value ?: return@launch
            val networkId = n.networkId ?: return@launch
            networkRepository.setPublicChannelSlotIndex(networkId, slotIndex)
        }
    }

    // ── position ──────────────────────────────────────────────────────────────

    fun setLocationMode(mode: DeviceConfigSerializer.PositionMode) {
        viewModelScope.launch {
            // NonCancellable keeps applyLocationMode running to completion even if viewModelScope
            // is cancelled partway through. This avoids leaving a half-applied position config.
            withContext(NonCancellable) { applyLocationMode(mode) }
        }
    }

    /**
     * Set a fixed position.
     * All writes are cancellation-safe via [NonCancellable].
     */
    fun setFixedPosition(latitudeE7: Int, longitudeE7: Int, altitudeMeters: Int) {
        viewModelScope.launch {
            withContext(NonCancellable) {
                // Latitude and longitude are taken in E7 units, meaning degrees times 10^7. For
                // example, 47.5° is passed as 475000000.
                applyFixedPosition(latitudeE7, longitudeE7, altitudeMeters)
            }
        }
    }

    /** Set the device's location mode back to OFF. */
    fun resetPositionToOff() {
        // This goes through setLocationMode, so it uses the same NonCancellable write path as any
        // other mode change.
        setLocationMode(DeviceConfigSerializer.PositionMode.OFF)
    }

    /**
     * Batch-apply all identity section settings in one background job.
     * All enqueued writes are cancellation-safe via [NonCancellable].
     */
    @Suppress("LongParameterList")
    fun applyIdentitySection(
        identityId: String?,
        precisionBits: Int?,
        locationMode: DeviceConfigSerializer.PositionMode?,
        fixedLatE7: Int?,
        fixedLonE7: Int?,
        fixedAltM: Int,
        okToMqtt: Boolean? = null,
        onIdentityError: (String?) -> Unit = {},
    ) {
        // An identity, fixed-position or location-mode change drops the link
        // while it is applied, so the whole section runs as one job.
        val hasFixedPosition = fixedLatE7 != null && fixedLonE7 != null
        // A fixed position counts only if both latitude and longitude are given; altitude alone
        // never triggers a write. For example, if only precisionBits=12 and okToMqtt=false are
        // set, needsRadioWrite is false.
        val needsRadioWrite = identityId != null || hasFixedPosition || locationMode != null
        launchQuietly("applyIdentitySection") {
            withContext(NonCancellable) {
                // Both flags are computed before the launch and passed in along with the raw
                // values. onIdentityError is passed through unchanged.
                applyIdentityChanges(
                    needsRadioWrite = needsRadioWrite,
                    identityId = identityId,
                    onIdentityError = onIdentityError,
                    precisionBits = precisionBits,
                    hasFixedPosition = hasFixedPosition,
                    fixedLatE7 = fixedLatE7,
                    fixedLonE7 = fixedLonE7,
                    fixedAltM = fixedAltM,
                    locationMode = locationMode,
                    okToMqtt = okToMqtt,
                )
            }
        }
    }

    /** Forget any stored on-device position. */
    fun forgetPosition() {
        // This job is not wrapped in NonCancellable, so cancelling viewModelScope can stop it.
        viewModelScope.launch { nodeManager.forgetOwnPosition(nodeId) }
    }
}

