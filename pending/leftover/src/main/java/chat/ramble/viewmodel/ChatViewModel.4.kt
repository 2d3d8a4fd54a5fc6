/*
 * Exposes the state and actions of one open conversation, either a channel or a direct message, as
 * read-only state flows over node, channel, contact and app-state data. Actions write through
 * repositories: read marks go on a shared scope, while route, APRS path and no-gate settings go on
 * this instance's viewModelScope. The conversation is identified by conversationKey when it is
 * set, otherwise by channelId, then dmContactId. DM-only actions return early when dmContactId is
 * null.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SelfPosition
import chat.ramble.domain.model.UnreadPeekItem
import chat.ramble.domain.model.UnreadPeekKind
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.notification.PendingChatNavigation
import chat.ramble.protocol.aprs.AprsPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Chat for either a channel (channelId) or a DM (dmContactId).
 */
class ChatViewModel : BaseViewModel() {
    private val nodeManager: NodeManager
    private val channelId: String?
    private val dmContactId: String?
    private val contactRepository: ContactRepository
    private val networkChannelRepository: NetworkChannelRepository
    private val appStateRepository: AppStateRepository
    private val unreadPeekItems: UnreadPeekViewModel
    private val pendingChatNavigation: PendingChatNavigation
    /**
     * Current conversation id. When null, clearUnreadPeeks falls back to channelId or dmContactId,
     * and setAprsChannelNoGate does nothing.
     */
    private val conversationKey: MutableStateFlow<String?>
    val messages: StateFlow<List<Message>>
    val unreadPeeks: StateFlow<List<UnreadPeekItem>>

    /** The open channel, if any. */
    val channel: StateFlow<ChannelSlot?>
    val channelMissingOnConnectedNode: StateFlow<Boolean>
    val dmContact: StateFlow<Contact?>

    /** Per-connection routes for the open DM. */
    val dmRouteCandidates: StateFlow<List<ContactRouteCandidate>>

    /** The route currently chosen for the open DM. */
    val dmViaRoute: StateFlow<ContactRouteCandidate?>
    val nodeShortName: StateFlow<String?>
    val nodeLongName: StateFlow<String?>
    val nodeHexId: StateFlow<String?>
    val myContactId: StateFlow<String?>
    val selfPosition: StateFlow<SelfPosition?>
    val latestInboundTextMessageId: StateFlow<String?>
    val latestOutgoingTextMessageId: StateFlow<String?>
    val nodeNetworkName: StateFlow<String?>
    val nodeProtocol: StateFlow<NodeProtocol?>
    val channelTokenLookup: StateFlow<Map<String, String>>
    val advertSharesPosition: StateFlow<Boolean>
    val stickyHopLimit: StateFlow<Int?>
    val nodeHopLimit: StateFlow<Int?>
    val hopLimitOptions: StateFlow<List<Int>>
    val effectiveHopLimit: StateFlow<Int?>
    val stickyRegion: StateFlow<String?>
    val meshcoreSupportsUnscoped: StateFlow<Boolean>
    val meshcoreNodeDefaultRegion: StateFlow<String?>
    val meshcoreNodeDefaultKnown: StateFlow<Boolean>
    val meshcoreEffectiveRegion: StateFlow<String?>
    val meshcoreRegions: StateFlow<List<String>>

    /** Sticky APRS path (per-conversation). */
    val stickyAprsPath: StateFlow<AprsPath>
    val aprsChannelNoGate: StateFlow<Boolean>

    /** The APRS path options to present in the PATH dropdown. */
    val aprsPathOptions: List<AprsPath>
    val isReadOnlyChannel: StateFlow<Boolean>
    val sendToTag: StateFlow<String?>
    val reactionsUnsupportedNote: StateFlow<String?>
    val aprsNeedsIdentity: StateFlow<Boolean>
    val needsAprsPublicNotice: StateFlow<Boolean>

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The scope is never
     * cancelled, so read-mark writes keep running after this view model is cleared.
     */
    private companion object {
        /** Scope for writing read marks, shared by all instances. */
        private val readMarkScope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    }

    /**
     * Forwards the peek's channel and DM targets to pendingChatNavigation and changes no read
     * state.
     */
    fun openPeek(item: UnreadPeekItem) {
        pendingChatNavigation.request(item.targetChannelId, item.targetDmContactId)
    }

    /**
     * Marks read every conversation behind the visible peeks except the open one. Network peeks
     * are matched to candidates by networkId, while DM peeks supply their contact id directly.
     * Example: a visible network peek N1 with candidates (N1, c1), (N1, c2) and (N2, c3), and
     * current conversation c2, marks only c1.
     */
    fun clearUnreadPeeks() {
        val peeks = unreadPeeks.value
        if (peeks.isEmpty()) return
        val visibleNetworkPeeks = peeks.filter { it.kind == UnreadPeekKind.NETWORK }
        val visibleNetworkIds = visibleNetworkPeeks.map { it.id }.toSet()
        // Fallback order matters, because a candidate whose conversationId equals this value is
        // not marked read.
        val currentConversationId = conversationKey.value ?: channelId ?: dmContactId
        val networkIds = unreadPeekItems.candidates.value
            .filter { it.kind == UnreadPeekKind.NETWORK }
            .filter { it.networkId in visibleNetworkIds && it.conversationId != currentConversationId }
            .map { it.conversationId }
        // Contact ids are not filtered against the open DM, so the open contact is also marked
        // read if one of its peeks is visible.
        val contactIds = peeks.mapNotNull { it.targetDmContactId }
        // Both id lists are built before launching, so the writes use a snapshot that later peek
        // changes cannot affect.
        readMarkScope.launch {
            networkIds.forEach { networkChannelRepository.markRead(it) }
            contactIds.forEach { contactRepository.markRead(it) }
        }
    }

    /**
     * Returns the id of the first connected node on the open channel's network. Returns null when
     * no channel is open, the channel has no networkId, or no connected node matches.
     */
    fun getMissingChannelNodeId(): String? {
        val conversation = channel.value?.conversation ?: return null
        val networkId = conversation.networkId ?: return null
        return nodeManager.slots.value.firstOrNull { it.isConnected && it.node?.networkId == networkId }?.node?.id
    }

    /** Digipeaters stored for a DM contact, read from a comma-separated list. */
    private suspend fun aprsDmDigipeaters(contactId: String): List<String>? =
        appStateRepository.get(AppStateKeys.aprsDmDigipeaters(contactId))?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }

    /** Remember the route (network and node) for the open DM. */
    fun setDmRoute(networkId: String, nodeId: String) {
        // In a channel chat there is no contact, so the call returns without storing anything.
        val contactId = dmContactId ?: return
        viewModelScope.launch { contactRepository.rememberDmRoute(contactId, networkId, nodeId) }
    }

    /** Set the channel's APRS no-gate flag. */
    fun setAprsChannelNoGate(on: Boolean) {
        // Without a conversation key the flag is not stored.
        val key = conversationKey.value ?: return
        viewModelScope.launch { chat.ramble.viewmodel.setAprsChannelNoGate(on, appStateRepository, key) }
    }

    /** Set the sticky APRS path override for the active conversation (channel or DM). DEFAULT clears it. */
    fun setStickyAprsPath(path: AprsPath) {
        // A DM takes precedence; otherwise the path is stored on the open channel's conversation,
        // and nothing happens if no channel is loaded.
        if (dmContactId != null) {
            viewModelScope.launch { chat.ramble.viewmodel.setStickyAprsPathForDm(dmContactId, path, appStateRepository) }
        } else {
            val convId = channel.value?.conversation?.id ?: return
            // DEFAULT is stored as null, which clears the override; any other path is stored as
            // its storageValue.
            viewModelScope.launch { networkChannelRepository.setAprsPath(convId, if (path == AprsPath.DEFAULT) null else path.storageValue) }
        }
    }
}
