/*
 * Delegates to the node manager to reconcile Meshtastic identity for this node.
 */
package chat.ramble.connection

internal class ReconcileIdentityAfterHandshake(
    private val nodeManager: NodeManager,
    private val nodeId: String,
) {

    suspend fun invoke() {
        nodeManager.reconcileMeshtasticIdentity(nodeId)
    }
}
