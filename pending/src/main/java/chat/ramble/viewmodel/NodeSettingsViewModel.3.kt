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
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext

/**
 * Settings screen state for one node: connection, battery, retry policy, clock sync, channels,
 * identities, position and precision values, all derived as state flows.
 */
class NodeSettingsViewModel(
	private val nodeId: String,
	private val nodeManager: NodeManager,
	private val nodeRepository: NodeRepository,
	private val channelRepository: ChannelRepository,
	private val channelAssignmentRepository: ChannelAssignmentRepository,
	private val networkChannelRepository: NetworkChannelRepository,
	private val networkRepository: NetworkRepository,
	private val identityRepository: IdentityRepository,
	private val contactRepository: ContactRepository,
	private val appStateRepository: AppStateRepository,
	private val aprsIdentities: AprsIdentities,
) : BaseViewModel() {
	// APRS station label for the node's network; "N0CALL" until one is known.
	val aprsStationLabel: StateFlow<String> by lazy {
		// The lazy delegate delays this combine until first access, after `node` below is
		// initialised; an eager initializer here would run before `node` is assigned. With no
		// node, no network, or no callsign for that network id, the label falls back to "N0CALL".
		combine(node, aprsIdentities.byNetwork) { n, byNetwork ->
			n?.network?.let { byNetwork[it.id] }?.callsign ?: "N0CALL"
		}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), "N0CALL")
	}

	/**
	 * Picks the first slot whose node id equals nodeId; null when the node has no slot. With
	 * duplicate ids, the earliest in the list wins.
	 */
	val slot: StateFlow<ConnectionSlot?> =
		nodeManager.slots
			.map { list -> list.firstOrNull { it.node.id == nodeId } }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)
	/**
	 * Null whenever slot is null, so every flow built on node also sees null when the slot
	 * disappears.
	 */
	val node: StateFlow<Node?> = slot.map { it?.node }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	/**
	 * A missing slot reads as Disconnected rather than null, so downstream checks can always
	 * compare against a concrete state.
	 */
	val connectionState: StateFlow<ConnectionState> =
		slot
			.map { it?.connectionState ?: ConnectionState.Disconnected }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), ConnectionState.Disconnected)
	/**
	 * Null both when there is no slot and when the slot reports no battery level.
	 */
	val batteryLevel: StateFlow<Int?> =
		slot
			.map { it?.batteryLevel }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)
	/**
	 * Only the exact stored string "on" enables this; a missing key or any other value reads as
	 * false.
	 */
	private val shortNameForwarding: StateFlow<Boolean> =
		appStateRepository.observe(AppStateKeys.shortNameForwarding(nodeId))
			.map { it == "on" }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), false)
	/**
	 * A node with no stored choice reports the STANDARD policy's storage value, so the key is
	 * never null.
	 */
	private val retryPolicyKey: StateFlow<String> =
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
				// syncing is true exactly while clockSyncRequestedAt holds a timestamp; setting it
				// back to null ends the syncing state.
				NodeClock(deviceTime = currentSlot.deviceTime, syncing = requestedAt != null, syncRequestedAt = requestedAt)
			}
		}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// MeshCore "allow new contacts from the mesh" toggle; null on non-MeshCore.
	private val autoAdd: StateFlow<MeshCoreAutoAdd?> =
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
					meshcore.autoAddConfig.collect { emit(it) }
				}
			}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// Whether the MeshCore radio's contact table is full.
	private val contactsFull: StateFlow<Boolean> =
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
			.map { it?.autoConnect ?: true }
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), true)

	// Stored channels of this node, each with the name of the linked network channel.
	private val channels: StateFlow<List<ChannelSlot>> =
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
				// The stored name is normalised to the firmware's form before matching network
				// channels by firmware name.
				val firmwareName = currentNode.normalizedChannelName(channel.name)
				// A network channel links only if it came from this node's network by name and has
				// the same firmware channel name. If several match, the first one's name is shown.
				val linked =
					allNetworkChannels.filter { nc ->
						nc.sourceNetworkName == network.name &&
							nc.firmwareChannelName == firmwareName
					}
				// matchedNetworkChannelName is null when no network channel links, so the row
				// shows the stored channel alone.
				ChannelSlot(
					assignment = assignment,
					channel = channel,
					matchedNetworkChannelName = linked.map { it.networkChannelName }.firstOrNull(),
				)
			}
		}.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), emptyList())

	// Firmware channels not yet assigned to this node, matched against the network's channels.
	@OptIn(ExperimentalCoroutinesApi::class)
	private val networkChannels: StateFlow<List<NetworkChannelChoice>> =
		node
			.map {
				// distinctUntilChanged on ncId means the work below restarts only when the node
				// moves to another network, not on every node update.
				it?.network?.ncId
			}.distinctUntilChanged()
			.transformLatest { ncId ->
				if (ncId == null) return@transformLatest emit(emptyList())
				// Firmware channel names and PSK sizes are read on the IO dispatcher once per
				// distinct ncId. For duplicate names, the last entry's PSK size is kept.
				val firmwareNames = withContext(Dispatchers.IO) { nodeManager.getStoredNodeChannels(nodeId).associate { it.name to it.pskSize } }
				// emitAll keeps forwarding this combine until a new ncId cancels it, so network
				// channel or assignment changes update the list in place.
				emitAll(
					combine(
						networkChannelRepository.observeForNetwork(ncId),
						channels,
					) { networkChannels, storedChannels ->
						val byFirmwareName = networkChannels.associateBy { it.firmwareChannelName }
						// Firmware names already assigned to this node are left out, so only
						// unassigned channels are offered.
						val assignedFirmwareNames = storedChannels.map { it.channel.name }.toHashSet()
						// Example: firmware channels A and B, with A already stored for this node,
						// gives a single choice for B.
						firmwareNames
							.filter { (firmwareName, _) -> firmwareName !in assignedFirmwareNames }
							.map { (firmwareName, pskSize) ->
								val networkChannel = byFirmwareName[firmwareName]
								// A firmware channel with no matching network channel uses its
								// firmware name as both ncId and name and cannot be auto-assigned.
								NetworkChannelChoice(
									ncId = networkChannel?.ncId ?: firmwareName,
									name = networkChannel?.networkChannelName ?: firmwareName,
									note = networkChannel?.note,
									pskSize = pskSize,
									canAutoAssign = networkChannel != null,
								)
							}.sortedBy { it.name.lowercase() }
					},
				)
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
						// isDefaultPublic needs an occupied slot and a network whose public
						// channel matches it.
						EditableChannelSlot(
							index = i,
							slot = ch,
							isDefaultPublic = ch != null && network != null && network.matchesPublicChannel(ch.channel),
							precisionBits = precisionBitsFor(i),
						)
					}
				}

				// Occupied rows come sorted by slot index; they are not limited by
				// maxGroupChannels.
				NodeProtocol.MESHCORE -> {
					val occupied =
						mergedChannels.sortedBy { it.assignment.slotIndex }.map { ch ->
							EditableChannelSlot(
								index = ch.assignment.slotIndex,
								slot = ch,
								isDefaultPublic = network != null && network.matchesPublicChannel(ch.channel),
								precisionBits = null,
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
							?.let { EditableChannelSlot(index = it, slot = null, isDefaultPublic = false, precisionBits = null) }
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
				combine(
					networkRepository.observeAll(protocol),
					channelAssignmentRepository.observeForNode(nodeId),
				) { networks, assignments ->
					networks
						.filter { it.assignable || it.ncId in assignments.mapNotNull { a -> a.ncId } }
						.sortedWith(
							compareByDescending<Network> { it.favorite }
								.thenBy { it.name.lowercase() },
						)
				}.collect { emit(it) }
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
	private val _editParamsError = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
	/**
	 * Exposed read-only; cleared to null when no edit error applies.
	 */
	val editParamsError: StateFlow<String?> = _editParamsError.asStateFlow()

	// Identities other than the one this node runs.
	val identities: StateFlow<List<Identity>> =
		combine(identityRepository.observeAll(), node) { all, currentNode ->
			val current = currentNode?.identityId
			// When the node has no identity id, every identity is listed.
			all.filter { current == null || it.id != current }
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
	private val channelWatch: StateFlow<Boolean> =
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
	private val positionMode: StateFlow<DeviceConfigSerializer.PositionMode> =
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
	private val fixedPosition: StateFlow<FixedPositionSnapshot?> =
		node
			.map {
				// Both stored coordinates are paired so the fix can be built only when latitude
				// and longitude are both set.
				Pair(
					it?.fixedLatitudeE7,
					it?.fixedLongitudeE7,
				)
			}.distinctUntilChangedBy { it.first }
			.transformLatest { (lat, lon) ->
				if (lat == null || lon == null) {
					emit(null)
				} else {
					// Coordinates are stored as degrees times 1e7. Example: 515000000 becomes 51.5
					// degrees.
					emit(FixedPositionSnapshot(latitude = lat / 1e7, longitude = lon / 1e7))
				}
			}.flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), null)

	// The primary channel's (channel 0) stored position precision (Meshtastic); null on other
	// protocols. Keeps the last value while the channel section isn't cached.
	private val primaryChannelPrecisionBits: StateFlow<Int?> =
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
			.map { it?.let { bits -> PrecisionSetting(bits).label } }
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
			if (firmwareVersion?.atLeast(2, 7, 22) == true &&
				cs.any { it.assignment.slotIndex == 0 && it.channel.precisionBits == PrecisionSetting.MAX_CENTIMETRE_BITS }
			) {
				// Requires firmware at least 2.7.22 and a slot 0 channel already stored at
				// MAX_CENTIMETRE_BITS; both must hold.
				PrecisionSetting.MAX_CENTIMETRE_BITS
			} else {
				// Example: firmware 2.7.21 gives 15 even when slot 0 is stored at the centimetre
				// maximum.
				15
			}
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
	private val hasStoredOwnPosition: StateFlow<Boolean> =
		slot
			.map { it?.node }
			.distinctUntilChanged { a, b -> a?.hexId == b?.hexId && a?.fixedLatitudeE7 == b?.fixedLatitudeE7 }
			.transformLatest { n ->
				if (n == null) {
					// No node means no stored position.
					emit(false)
				} else {
					// The repository query restarts only when the node's hex id or fixed latitude
					// changes. An error from it becomes a single false, and the failure is not
					// rethrown.
					emitAll(
						contactRepository
							.hasStoredOwnPosition(n.hexId)
							.catch { emit(false) },
					)
				}
			}.distinctUntilChanged()
			.flowOn(Dispatchers.Default)
			.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000), false)
}
