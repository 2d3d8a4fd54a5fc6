/*
 * Turns the user's choices in the node-binding UI into calls on the node manager, and then writes
 * the results back to the binding store and the active selection store. The binding store's state
 * is the single source that every action reads. Most actions act only while that state is in one
 * particular variant (Confirming or Choosing) and do nothing otherwise. Each action ends by
 * clearing the store or recording a failure message, while the init collector separately reacts to
 * any Bound state.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NetworkBindingState
import chat.ramble.connection.NetworkBindingStore
import chat.ramble.connection.NodeManager
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Drives the node-to-network binding flow: the confirmation dialog, the network
 * chooser, and the radio-takeover acknowledgement.
 */
class NetworkBindingViewModel(
    private val bindingStore: NetworkBindingStore,
    private val nodeManager: NodeManager,
    private val activeSelectionStore: ActiveSelectionStore,
) : BaseViewModel() {

    /**
     * The store's own flow is exposed directly, so the UI sees every transition made by this class
     * or by anything else that writes to the store.
     */
    val state: StateFlow<NetworkBindingState> = bindingStore.state

    init {
        // When a binding settles, switch the active selection to the bound network
        // and node, then clear the transient binding state.
        viewModelScope.launch {
            // The collector lives as long as viewModelScope. Every Bound emission both selects the
            // network and node and clears the store, so Bound never lingers.
            bindingStore.state.collect { current ->
                if (current is NetworkBindingState.Bound) {
                    activeSelectionStore.setActiveNode(current.networkId, current.nodeId)
                    bindingStore.clear()
                }
            }
        }
    }

    /** Begin binding [nodeId] to [networkId] (shows the Confirming dialog). */
    fun bindNodeToNetwork(nodeId: String, networkId: String) {
        viewModelScope.launch { nodeManager.requestNetworkBinding(nodeId, networkId) }
    }

    /** User confirmed. Applies the binding, reporting each apply phase to the store. */
    fun confirm() {
        // The prompt is captured before the launch, so the coroutine keeps using it even if the
        // store changes afterwards.
        val prompt = (bindingStore.state.value as? NetworkBindingState.Confirming)?.prompt ?: return
        viewModelScope.launch {
            // Applying is set at PROTOCOL_WRITE with index 0 before applyNetwork runs, so the
            // dialog leaves Confirming at once.
            bindingStore.setApplying(NodeManager.ApplyNetworkPhase.PROTOCOL_WRITE, 0)
            runCatching {
                nodeManager.applyNetwork(prompt.nodeId, prompt.networkId) { phase, idx ->
                    bindingStore.setApplying(phase, idx)
                }
            }.getOrElse { Result.failure(it) }
                .onSuccess {
                    // Applied: the network becomes the active one for this node.
                    activeSelectionStore.setActiveNode(prompt.networkId, prompt.nodeId)
                    bindingStore.clear()
                }.onFailure { e ->
                    bindingStore.fail(e.message ?: "Couldn't move the node")
                }
        }
    }

    /**
     * This works from any state. A pending choice is discarded only when the state is Choosing.
     */
    fun cancel() {
        // Drop any pending network choice for the node before clearing the binding state.
        (bindingStore.state.value as? NetworkBindingState.Choosing)
            ?.let { nodeManager.discardNetworkChoice(it.prompt.nodeId) }
        bindingStore.clear()
    }

    /**
     * Honour the user's [networkId] choice. If it differs from the network the node
     * joined, associate the node with it first; then discard the pending choice,
     * select the network and node, and clear.
     */
    fun chooseNetwork(networkId: String) {
        val prompt = (bindingStore.state.value as? NetworkBindingState.Choosing)?.prompt ?: return
        viewModelScope.launch {
            // Associating the node is skipped when the user picked the network it already joined.
            if (networkId != prompt.joinedNetworkId) {
                nodeManager.associateNetwork(prompt.nodeId, networkId)
            }
            nodeManager.discardNetworkChoice(prompt.nodeId)
            activeSelectionStore.setActiveNode(networkId, prompt.nodeId)
            bindingStore.clear()
        }
    }

    /**
     * Split the node from the network chooser into a new network of its own. Clears the
     * transient [NetworkBindingState] up front; on success selects the new network,
     * on failure reports the error.
     */
    fun createSeparateNetwork() {
        val prompt = (bindingStore.state.value as? NetworkBindingState.Choosing)?.prompt ?: return
        // The chooser closes at once, before the split finishes. On failure, the store later moves
        // from cleared to the error state.
        bindingStore.clear()
        viewModelScope.launch {
            nodeManager.splitNodeIntoNewNetwork(prompt.nodeId)
                .onSuccess { newNetworkId ->
                    activeSelectionStore.setActiveNode(newNetworkId, prompt.nodeId)
                    bindingStore.clear()
                }.onFailure { e ->
                    bindingStore.fail(e.message ?: "Couldn't create the network")
                }
        }
    }

    fun dismissError() {
        bindingStore.clear()
    }

    /** Acknowledge the radio takeover for the prompted node, then confirm the binding. */
    fun acknowledgeTakeoverAndConfirm() {
        val prompt = (bindingStore.state.value as? NetworkBindingState.Confirming)?.prompt ?: return
        viewModelScope.launch {
            nodeManager.acknowledgeRadioTakeover(prompt.nodeId)
            // confirm reads the store again and proceeds only while the state is still Confirming.
            confirm()
        }
    }
}
