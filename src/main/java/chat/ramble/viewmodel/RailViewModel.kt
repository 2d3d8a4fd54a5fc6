/*
 * Backs the network rail and the network edit dialog: the rail's network entries in their stored
 * order with connection status and unread badge, the three most recent DM contacts, the protocol
 * of the active network's active node, whether a network has a connected node, and deactivating a
 * network, which disconnects its nodes and adds it to the stored inactive set.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.NetworkColors
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RailDmItem
import chat.ramble.domain.model.RailNetworkItem
import chat.ramble.domain.model.RailOrder
import chat.ramble.domain.model.UnreadBadge
import chat.ramble.domain.model.networkConnectionStatus
import chat.ramble.domain.model.railShortLabel
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

@OptIn(ExperimentalCoroutinesApi::class)
class RailViewModel(
    private val nodeManager: NodeManager,
    private val appStateRepository: AppStateRepository,
    private val activeSelectionStore: ActiveSelectionStore,
    networkRepository: NetworkRepository,
    networkChannelRepository: NetworkChannelRepository,
    messageRepository: MessageRepository,
    contactRepository: ContactRepository,
) : BaseViewModel() {

    // Unread messages per network: the unread counts of its conversations added up.
    private val unreadByNetwork = combine(
        networkChannelRepository.observeAll(),
        messageRepository.observeUnreadCountByChannel(),
    ) { conversations, unread ->
        conversations.groupBy { it.networkId }
            .mapValues { (_, rows) -> rows.sumOf { unread[it.id] ?: 0 } }
    }

    /** Every stored network in the stored rail order; a network in the inactive set is not active. */
    val networks: StateFlow<List<RailNetworkItem>> = combine(
        networkRepository.observeAll(),
        nodeManager.slots,
        unreadByNetwork,
        appStateRepository.observe(AppStateKeys.RAIL_NETWORK_ORDER),
        appStateRepository.observe(AppStateKeys.INACTIVE_NETWORKS),
    ) { networks, slots, unread, order, inactive ->
        val inactiveIds = inactive?.split(',')?.filter { it.isNotEmpty() }.orEmpty().toSet()
        val items = networks.map { network ->
            RailNetworkItem(
                networkId = network.id,
                shortLabel = railShortLabel(network),
                colorArgb = NetworkColors.resolve(network),
                connection = networkConnectionStatus(slots, network.id),
                badge = UnreadBadge(unread[network.id] ?: 0, false),
                isActive = network.id !in inactiveIds,
            )
        }
        RailOrder.applyToItems(items, RailOrder.decode(order))
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The contacts of the three most recent DM threads, newest first. */
    val recentDms: StateFlow<List<RailDmItem>> = combine(
        messageRepository.observeLastMessagePerDmContact(),
        contactRepository.observeAll(),
    ) { lastMessages, contacts ->
        val byId = contacts.associateBy { it.id }
        lastMessages.sortedByDescending { it.timestampMs }
            .mapNotNull { byId[it.contactId] }
            .take(3)
            .map { RailDmItem(it) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Protocol of the active network's active node; null without one. */
    val activeNodeProtocol: StateFlow<NodeProtocol?> = activeSelectionStore.activeNetworkId
        .flatMapLatest { networkId ->
            if (networkId == null) {
                flowOf(null)
            } else {
                combine(activeSelectionStore.activeNodeIdFor(networkId), nodeManager.slots) { nodeId, slots ->
                    slots.firstOrNull { it.node?.id == nodeId }?.node?.protocol
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** True when a node of [networkId] is connected. */
    fun hasLiveNode(networkId: String): Boolean =
        nodeManager.slots.value.any { it.isConnected && it.node?.networkId == networkId }

    /** Disconnects the network's nodes and stores the network as inactive. */
    fun deactivateNetwork(networkId: String) {
        launchQuietly("Deactivate network") {
            nodeManager.slots.value
                .mapNotNull { it.node }
                .filter { it.networkId == networkId }
                .forEach { nodeManager.disconnect(it.id, explicit = true) }
            val inactive = appStateRepository.get(AppStateKeys.INACTIVE_NETWORKS)
                ?.split(',')?.filter { it.isNotEmpty() }.orEmpty()
            if (networkId !in inactive) {
                appStateRepository.set(AppStateKeys.INACTIVE_NETWORKS, (inactive + networkId).joinToString(","))
            }
        }
    }
}
