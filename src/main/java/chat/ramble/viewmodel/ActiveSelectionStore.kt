/*
 * Tracks which network, and which node inside it, is currently selected, by merging persisted app
 * state, the repository's networks minus inactive ones, and an in-memory pin. selectNetwork
 * records a synchronous snapshot and the pin before launching the persistent write, so the
 * selection flow reflects the choice at once. The combine clears the pin once the stored value
 * catches up. Node choice is computed per network on request from a per-network stored key and the
 * node manager's slots. All writes are launched on the injected scope without waiting, while the
 * shared flows run eagerly on the main dispatcher.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.InactiveNetworks
import chat.ramble.domain.model.Network
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Resolves which network + in-network node is "currently active" (selected),
 * both observably and synchronously.
 *
 * [lastSelection] is a synchronous, scope-free snapshot updated by
 * [selectNetwork], independent of the main-dispatched [selection] StateFlow.
 */
class ActiveSelectionStore(
    private val appStateRepository: AppStateRepository,
    private val networkRepository: NetworkRepository,
    private val nodeManager: NodeManager,
    private val scope: CoroutineScope,
) {
    /** Active network with a boolean gate distinguishing "not yet resolved" from
     *  "resolved to a null networkId" (no networks exist yet). */
    data class Selection(val resolved: Boolean, val networkId: String?)

    /**
     * Most recent [selectNetwork] snapshot (network id and time of selection)
     * for synchronous, scope-free reads.
     */
    @Volatile
    var lastSelection: Pair<String, Long>? = null
        private set

    /**
     * Write-through pin: set synchronously by [selectNetwork] before the async
     * write. While it names a known network it is used instead of the persisted
     * value; once the persisted value equals it, the pin clears itself.
     */
    private val pendingNetworkId = MutableStateFlow<String?>(null)

    /** [Dispatchers.Main] (immediate) so [selection] is shared on the UI dispatcher. */
    private val selectionScope =
        CoroutineScope(scope.coroutineContext + Dispatchers.Main.immediate)

    /**
     * Example: stored "a", networks a and b with b inactive, no pin, so the filtered list is [a]
     * and the result is "a". If the stored id were "x", which is not listed, the network with the
     * smallest createdAtMs is chosen instead.
     */
    val selection: StateFlow<Selection> = combine(
        appStateRepository.observe(KEY_ACTIVE_NETWORK),
        combine(
            networkRepository.observeAll(),
            InactiveNetworks.observe(appStateRepository),
        ) { networks, inactive -> networks.filter { it.id !in inactive } },
        pendingNetworkId,
    ) { active, networks, pending ->
        // Once the persisted value matches the pin, the pin clears; otherwise a
        // pending selection of a known network takes precedence over [active].
        val effectiveActive = if (pending != null && pending == active) {
            // compareAndSet clears the pin only if it still equals this value, so a newer
            // selectNetwork call made meanwhile keeps its own pin.
            pendingNetworkId.compareAndSet(pending, null)
            // Example: pin "b", stored "a", with b in the filtered list, gives "b". A pin naming
            // an unknown or inactive network is ignored and the stored value is used.
            active
        } else pending?.takeIf { id -> networks.any { it.id == id } } ?: active
        // Archived and discovery-inactive networks are excluded above; the
        // active network is validated against that set below.
        Selection(
            resolved = true,
            // Keep the (possibly stored) network if it is still active/known,
            // else fall back to the earliest created one.
            networkId = when {
                // With no active networks the id is null, but resolved is still true, which tells
                // consumers that nothing exists rather than that nothing has loaded.
                networks.isEmpty() -> null
                effectiveActive != null && networks.any { it.id == effectiveActive } -> effectiveActive
                else -> networks.minByOrNull { it.createdAtMs }?.id
            },
        )
    }
        .distinctUntilChanged()
        .stateIn(selectionScope, SharingStarted.Eagerly, Selection(resolved = false, networkId = null))

    /** Active network id; null until resolved or before any network exists
     *  (resolution is in [selection]). */
    val activeNetworkId: StateFlow<String?> = selection
        .map { it.networkId }
        .distinctUntilChanged()
        .stateIn(selectionScope, SharingStarted.Eagerly, null)

    /** Switch the active network and record the selection snapshot. */
    fun selectNetwork(networkId: String) {
        // Update the synchronous snapshot first, then pin write-through so the
        // combined cannot emit a stale persisted value over this selection while
        // the async write below is in flight.
        lastSelection = networkId to currentTimeMs()
        // Setting the pin before launching the write makes the combine prefer this id immediately.
        // If the write never lands, the pin stays set and overrides the stored value while its
        // network is known.
        pendingNetworkId.value = networkId
        scope.launch { appStateRepository.set(KEY_ACTIVE_NETWORK, networkId) }
    }

    /**
     * Active node id for [networkId]. If the stored node is not among the
     * network's slots, resolves to a same-network connected node, else the
     * first same-network node.
     */
    fun activeNodeIdFor(networkId: String): Flow<String?> {
        return combine(
            appStateRepository.observe(activeNodeKey(networkId)),
            nodeManager.slots,
        ) { stored, slots ->
            val inNetwork = slots.filter { it.node?.networkId == networkId }
            when {
                // Example: stored "n1" is not in this network's slots, n2 is disconnected and n3
                // is connected, so the result is n3. With none connected it is n2, and with no
                // slots it is null.
                inNetwork.any { it.node?.id == stored } -> stored
                else -> (inNetwork.firstOrNull { it.isConnected } ?: inNetwork.firstOrNull())?.node?.id
            }
        }.distinctUntilChanged()
    }

    /** Switch the active node within [networkId]. Fire-and-forget. */
    fun setActiveNode(networkId: String, nodeId: String) {
        // Nothing is returned; the flow from activeNodeIdFor picks up the change when the
        // repository emits the new value.
        scope.launch { appStateRepository.set(activeNodeKey(networkId), nodeId) }
    }

    companion object {
        const val KEY_ACTIVE_NETWORK = "activeNetworkId"
        /**
         * Each network gets its own key, so switching networks keeps each network's node choice
         * separate.
         */
        fun activeNodeKey(networkId: String) = AppStateKeys.activeNode(networkId)
    }
}
