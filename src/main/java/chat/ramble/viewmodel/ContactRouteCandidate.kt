/*
 * One network and node through which a contact can be reached.
 */
package chat.ramble.viewmodel

data class ContactRouteCandidate(
    val networkId: String,
    val networkName: String,
    val nodeId: String,
    val nodeLabel: String,
    val isConnected: Boolean = true,
)
