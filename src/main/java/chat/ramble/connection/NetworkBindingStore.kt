/*
 * Holds the binding flow in a single StateFlow that observers read, and every transition runs
 * through its methods. offer and offerChoice start a flow only from Idle. setApplying advances a
 * confirmed prompt, and bound or fail end it. clear returns to Idle, unless a choice was queued
 * while the flow was busy. In that case clear opens that choice instead, so a choice is deferred
 * rather than lost.
 */
package chat.ramble.connection

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Single owner of the radio-to-community binding prompt. One prompt at a
 * time: any flow that is not [NetworkBindingState.Idle] wins over a new
 * [offer], and a pending choice waits its turn instead of being dropped.
 */
class NetworkBindingStore {
    private val _state = MutableStateFlow<NetworkBindingState>(NetworkBindingState.Idle)
    val state: StateFlow<NetworkBindingState> = _state.asStateFlow()

    // An ambiguous radio surfaced while another prompt was open. Re-surfaced
    // by [clear] when the blocking flow finishes.
    private var queuedChoice: NetworkChoicePrompt? = null

    /** Offers a single-match binding. Returns `false` when a flow is already open. */
    fun offer(prompt: NetworkBindingPrompt): Boolean {
        // Set inside the update lambda so the caller learns whether the Idle check passed and the
        // prompt was installed.
        var offered = false
        _state.update { current ->
            if (current is NetworkBindingState.Idle) {
                offered = true
                NetworkBindingState.Confirming(prompt)
            } else {
                current
            }
        }
        return offered
    }

    /** Offers a multi-match binding. Returns `false` when a flow is already open. */
    fun offerChoice(prompt: NetworkChoicePrompt): Boolean {
        var offered = false
        _state.update { current ->
            if (current is NetworkBindingState.Idle) {
                offered = true
                NetworkBindingState.Choosing(prompt)
            } else {
                current
            }
        }
        // Only one choice is held, so a later rejected choice replaces an earlier queued one.
        if (!offered) queuedChoice = prompt
        return offered
    }

    /**
     * Drops a queued choice that no longer applies to the given radio.
     */
    fun dropQueuedChoice(nodeId: String) {
        // A queued choice for a different radio is left in place.
        if (queuedChoice?.nodeId == nodeId) queuedChoice = null
    }

    fun bound(
        nodeId: String,
        networkId: String,
    ) {
        // Overwrites whatever state is current, without checking it, and leaves any queued choice
        // for clear to surface.
        _state.value = NetworkBindingState.Bound(nodeId, networkId)
    }

    fun setApplying(
        phase: NodeManager.ApplyNetworkPhase,
        elapsedSeconds: Int,
    ) {
        // Only Confirming or Applying advance. For example, Confirming(p) with phase X and 3
        // seconds becomes Applying(p, X, 3), and a later call with 7 only updates those fields.
        // Calls made after fail, bound or clear change nothing.
        _state.update { current ->
            when (current) {
                is NetworkBindingState.Confirming ->
                    NetworkBindingState.Applying(
                        prompt = current.prompt,
                        phase = phase,
                        elapsedSeconds = elapsedSeconds,
                    )

                is NetworkBindingState.Applying ->
                    current.copy(phase = phase, elapsedSeconds = elapsedSeconds)

                else -> current
            }
        }
    }

    fun fail(message: String) {
        // Works from any state. Failing while Choosing or Idle yields Failed(null, message),
        // because only Confirming and Applying carry a prompt.
        _state.update { current ->
            val prompt = (current as? NetworkBindingState.Confirming)?.prompt
                ?: (current as? NetworkBindingState.Applying)?.prompt
            NetworkBindingState.Failed(prompt, message)
        }
    }

    fun clear() {
        // A choice that arrived while this flow was open resurfaces now.
        val queued = queuedChoice
        queuedChoice = null
        // A queued choice goes straight to Choosing, bypassing offerChoice, and is consumed so it
        // surfaces only once.
        _state.value = if (queued == null) NetworkBindingState.Idle else NetworkBindingState.Choosing(queued)
    }

    /**
     * Called once when the manager is built. The binding flow lives in memory only, so a new
     * process starts from Idle and there is nothing to restore.
     */
    fun load() = Unit
}
