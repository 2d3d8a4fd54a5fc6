/*
 * Describes an ambiguous radio, with each candidate community and the network it has already
 * joined.
 */
package chat.ramble.connection

import chat.ramble.domain.model.NodeProtocol

/**
 * A joined radio that matches more than one community; the user picks one
 * of [matches].
 */
data class NetworkChoicePrompt(
    val nodeId: String,
    val nodeLabel: String,
    val protocol: NodeProtocol,
    val radioSummary: String,
    val matches: List<NetworkChoiceOption>,
    val joinedNetworkId: String,
) {
    /**
     * Returns an empty string when joinedNetworkId matches none of the candidates.
     */
    val joinedLabel: String
        get() = matches.firstOrNull { it.networkId == joinedNetworkId }?.label.orEmpty()
}
