/*
 * Inverts the contact-to-networks map for the current network. Example: {a: {n1}, b: {n2}} with n1
 * gives {a}; when nothing matches the result is an empty set, not null.
 */
package chat.ramble.viewmodel

/** Ids of the [discovered] contacts seen on the current network. Returns
 *  `null` when there is no current network. */
internal class ChatViewModelCurrentNetworkContactIds {
    suspend operator fun invoke(currentNetworkId: String?, discovered: Map<String, Set<String>>): Set<String>? {
        if (currentNetworkId == null) return null
        return discovered.asSequence()
            .filter { (_, networks) -> currentNetworkId in networks }
            .map { it.key }
            .toSet()
    }
}
