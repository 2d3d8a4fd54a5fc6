/*
 * Backs a chat screen for a channel, or for a direct message when dmContactId is given. All
 * derived StateFlows are built once at construction: the active channel slot and the node's slot
 * info feed the hop limit, the default region, the send-settings label, the hint id and the
 * region-discovery state. Setters read these flows' current values synchronously, decide what to
 * store, then write to a repository in a viewModelScope coroutine. A per-chat value equal to the
 * node's own setting is stored as null, so no override is kept.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ContactKeyRepository
import chat.ramble.domain.repository.DeviceRepository
import chat.ramble.domain.repository.MeshCoreRegionRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatViewModel(
    private val deviceConnection: ConnectionManager? = null,
    private val messageRepository: MessageRepository,
    private val networkChannelRepository: NetworkChannelRepository,
    private val deviceRepository: DeviceRepository,
    private val contactKeyRepository: ContactKeyRepository,
    private val meshCoreRegionRepository: MeshCoreRegionRepository,
    private val appStateRepository: AppStateRepository,
    private val dmContactId: String? = null,
) : BaseViewModel() {

    private val channel: StateFlow<ChannelSlot?> = channelSlot(
        dmContactId = dmContactId,
        appStateRepository = appStateRepository,
        networkChannelRepository = networkChannelRepository,
        messageRepository = messageRepository,
    )

    /** Info about the node in the active slot. */
    private val nodeSlotInfo: StateFlow<NodeSlotInfo> = nodeSlotInfo(deviceRepository, appStateRepository)

    /** Hop limit of the node in the active slot; null when not known. */
    private val nodeHopLimit: StateFlow<Int?> = nodeHopLimit(nodeSlotInfo)
    private val meshcoreNodeDefaultRegion: StateFlow<String?> = meshcoreNodeDefaultRegion(nodeSlotInfo)
    /**
     * setStickyRegion needs this alongside the default region, because a null default region by
     * itself does not say whether the node's default is known.
     */
    private val meshcoreNodeDefaultKnown: StateFlow<Boolean> = meshcoreNodeDefaultKnown(nodeSlotInfo)

    /** Id of the node in the active slot - what the "short names are shared" hint links to. */
    val shortNameHintNodeId: String?
        get() = nodeSlotInfo.value.nodeId

    /** Message id for the "short names are shared in this chat" hint. */
    val shortNameHintMessageId: StateFlow<String?> = meshtasticShortNameHintMessageId(
        nodeSlotInfo = nodeSlotInfo,
        channel = channel,
        appStateRepository = appStateRepository,
        messageRepository = messageRepository,
    )

    /** Remember that the APRS public notice was acknowledged. */
    fun acknowledgeAprsPublicNotice() {
        // Fire-and-forget: the write runs on viewModelScope, so it is cancelled if the view model
        // is cleared first.
        viewModelScope.launch {
            appStateRepository.set("aprsPublicNoticeAcknowledged", "1")
        }
    }

    /** Close the "short names are shared in this chat" hint for good. */
    fun openShortNameForwardingHint() {
        viewModelScope.launch {
            appStateRepository.set("hint:shortNameForwarding", "done")
        }
    }

    /** Label for the current send settings. */
    val sendSettingsLabel: StateFlow<String> = sendSettingsLabel(channel, nodeHopLimit)

    val regionDiscoveryState: StateFlow<RegionDiscoveryState> = regionDiscoveryState(deviceConnection, contactKeyRepository, channel)
    /**
     * Only the Unsupported state disables discovery. The flow reads false until the first upstream
     * value arrives, and keeps its upstream alive for 5 s after the last subscriber leaves.
     */
    val canDiscoverRegions: StateFlow<Boolean> = regionDiscoveryState
        .map { it !is RegionDiscoveryState.Unsupported }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    fun setStickyHopLimit(hopLimit: Int?) {
        // Does nothing when there is no conversation or it has no id.
        val conv = channel.value?.conversation ?: return
        val channelId = conv.id ?: return
        // Setting the hop limit to exactly the node's own value is stored as
        // null (no per-chat override).
        val storedHopLimit = hopLimit.takeIf { it != nodeHopLimit.value }
        viewModelScope.launch {
            networkChannelRepository.setMeshtasticHopLimit(channelId, storedHopLimit)
        }
    }

    /**
     * Set or clear the per-chat region. null, the node's default region, or ""
     * when the node is known to have no default region all store no override.
     */
    fun setStickyRegion(region: String?) {
        // Examples: default "eu" and region "eu" store null; region "" with no default, known,
        // stores null; region "" with default "eu" keeps "".
        val nodeWide = meshcoreNodeDefaultRegion.value
        // "" is kept unless the node is known to have no default region;
        // the node's own default region is stored as null.
        val storedRegion = when {
            region == null -> null
            region == "" -> if (nodeWide == null && meshcoreNodeDefaultKnown.value) null else region
            region == nodeWide -> null
            else -> region
        }
        // Direct messages store the region by contact id through setStickyRegionForDm. The return
        // keeps the channel write below from also running.
        val storedChannelId = dmContactId
        if (storedChannelId != null) {
            viewModelScope.launch {
                setStickyRegionForDm(storedChannelId, storedRegion, this@ChatViewModel)
            }
            return
        }
        // In channel chats, does nothing while no conversation id is available.
        val channelId = channel.value?.conversation?.id ?: return
        viewModelScope.launch {
            networkChannelRepository.setMeshcoreRegion(channelId, storedRegion)
        }
    }

    /**
     * The name is passed on unchanged; nothing here checks it for empty or repeated names.
     */
    fun addRegion(name: String) {
        viewModelScope.launch {
            meshCoreRegionRepository.add(name)
        }
    }
}
