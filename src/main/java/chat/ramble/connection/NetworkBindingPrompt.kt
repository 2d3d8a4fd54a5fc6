/*
 * Immutable data for a prompt to bind a node to a network, where the currently bound network may
 * be absent.
 */
package chat.ramble.connection

import chat.ramble.domain.model.NodeProtocol

data class NetworkBindingPrompt(
    val nodeId: String,
    val nodeLabel: String,
    val protocol: NodeProtocol,
    val networkId: String,
    val networkLabel: String,
    val currentNetworkLabel: String?,
    val changes: List<String>,
    val needsTakeoverAck: Boolean,
)
