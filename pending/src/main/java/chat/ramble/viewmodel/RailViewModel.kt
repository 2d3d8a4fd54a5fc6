/*
 * Backs the network rail and the network edit dialog: the protocol of the active network's active
 * node, whether a network has a connected node, and deactivating a network, which disconnects its
 * nodes and adds it to the stored inactive set.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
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
) : BaseViewModel() {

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
