/*
 * Disconnects the node, passing false, then connects it again in that order.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node

internal suspend fun NodeManager.forceReconnect(node: Node) {
    disconnect(node.id, false)
    connectNode(node)
}
