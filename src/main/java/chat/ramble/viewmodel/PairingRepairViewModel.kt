/*
 * Turns the node manager's connection slots into at most one re-pairing prompt for the UI. Each
 * slot maps to a prompt only for a BLE node whose error needs repair. That list is combined with
 * the set of dismissed node ids, and the first node not dismissed is exposed. An init collector
 * drops dismissed ids once their node leaves the list, so a later failure prompts again.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Surfaces a prompt for a BLE node whose connection failed with an error that requires
 * re-pairing, one node at a time.
 */
class PairingRepairViewModel(private val nodeManager: NodeManager) : BaseViewModel() {

    /** Nodes whose prompt the user dismissed. */
    private val dismissed = MutableStateFlow<Set<String>>(emptySet())

    /**
     * distinctUntilChanged stops emissions when slot changes leave the prompt list unchanged. The
     * mapping runs on Dispatchers.Default.
     */
    private val stuckPrompts: StateFlow<List<PairingRepairPrompt>> =
        nodeManager.slots
            .map { slots -> slots.mapNotNull { it.pairingRepairPrompt() } }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    
    /** The next node needing repair that the user hasn't dismissed, or null. */
    val prompt: StateFlow<PairingRepairPrompt?> =
        combine(stuckPrompts, dismissed) { list, dismissedIds ->
            list.firstOrNull { it.nodeId !in dismissedIds }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    init {
        // Forget dismissals for nodes that no longer need repair.
        viewModelScope.launch {
            stuckPrompts.collect { list ->
                val ids = list.mapTo(LinkedHashSet()) { it.nodeId }
                val current = dismissed.value
                // For example, dismissed {a, b} with stuck ids {a} becomes {a}. When every
                // dismissed id is still stuck, the write is skipped.
                if (current.isNotEmpty() && !ids.containsAll(current)) {
                    dismissed.value = current.intersect(ids)
                }
            }
        }
    }

    /** Hide the prompt for [nodeId] while it still needs repair. */
    fun dismiss(nodeId: String) {
        dismissed.value = dismissed.value + nodeId
    }

    /**
     * Hide the prompt for [nodeId] and ask the node manager to reconnect it.
     */
    fun retry(nodeId: String) {
        // Dismissing first hides the prompt at once. It stays hidden until the node leaves the
        // stuck list and is pruned from dismissals.
        dismiss(nodeId)
        viewModelScope.launch { nodeManager.reconnect(nodeId) }
    }

    private fun ConnectionSlot.pairingRepairPrompt(): PairingRepairPrompt? {
        val node = node ?: return null
        val error = state as? ConnectionState.Error ?: return null
        // Errors that don't require repair, and non-BLE nodes below, produce no prompt.
        if (!error.requiresRepair) return null
        val ble = node.connectionParams as? ConnectionParams.Ble ?: return null
        // An empty BLE device name falls back to the node's display name.
        return PairingRepairPrompt(
            node.id,
            node.displayName,
            ble.deviceName.ifEmpty { node.displayName },
            error.cause,
        )
    }
}
