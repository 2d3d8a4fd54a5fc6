/*
 * Models each step of binding a radio to a community as one immutable state. The prompt travels
 * from Confirming into Applying, which adds the apply phase and elapsed seconds. Choosing carries
 * a multi-match choice instead.
 */
package chat.ramble.connection

/**
 * Lifecycle of a radio-to-community binding prompt, see [NetworkBindingStore].
 */
sealed class NetworkBindingState {
    object Idle : NetworkBindingState()

    data class Confirming(
        val prompt: NetworkBindingPrompt,
    ) : NetworkBindingState()

    data class Applying(
        val prompt: NetworkBindingPrompt,
        val phase: NodeManager.ApplyNetworkPhase,
        val elapsedSeconds: Int,
    ) : NetworkBindingState()

    data class Bound(
        val nodeId: String,
        val networkId: String,
    ) : NetworkBindingState()

    /** Several community radios match, the user must pick one. */
    data class Choosing(
        val prompt: NetworkChoicePrompt,
    ) : NetworkBindingState()

    /**
     * The prompt is null when the failure came from any state other than Confirming or Applying.
     */
    data class Failed(
        val prompt: NetworkBindingPrompt?,
        val message: String,
    ) : NetworkBindingState()
}
