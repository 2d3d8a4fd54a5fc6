/*
 * Wraps NodeManager.connectNode for one node, so the whole connect pipeline can run in its own
 * coroutine.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node

/**
 * Run the suspending connect pipeline for a node in its own coroutine.
 */
internal class ConnectNodeJob(private val manager: NodeManager, private val node: Node) {
    suspend operator fun invoke() {
        manager.connectNode(node)
    }
}
