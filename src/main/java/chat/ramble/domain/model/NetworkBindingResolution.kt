/*
 * Lists the four outcomes resolveNetworkBinding can return. Only Impossible and NeedsConfirmation
 * carry data: a reason to show, or the changes to confirm.
 */
package chat.ramble.domain.model

sealed class NetworkBindingResolution {
    /** Radio already matches the network. */
    object Fits : NetworkBindingResolution()

    /** The node can't join (protocol mismatch, or a blank profile). */
    data class Impossible(val reason: String) : NetworkBindingResolution()

    /** Fits after the listed changes, which the user confirms. */
    data class NeedsConfirmation(val changes: List<String>) : NetworkBindingResolution()

    /** The node's radio config is unknown, so a fit can't be claimed. */
    object ConfigUnknown : NetworkBindingResolution()
}
