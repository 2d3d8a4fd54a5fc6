/*
 * Delegates to the node manager to reconcile Meshtastic identity for this node.
 */
package chat.ramble.connection

internal class NodeManagerHandleProtocolEvent12(
    private val nodeManager: NodeManager,
    private val nodeId: String,
) {

    suspend fun invoke() {
        nodeManager.reconcileMeshtasticIdentity(nodeId)
    }
}
