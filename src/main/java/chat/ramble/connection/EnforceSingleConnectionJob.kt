/*
 * Runs one single-connection-per-network sweep for the network that holds the given node.
 */
package chat.ramble.connection

/**
 * Run a single-connection-per-network sweep for the network of the given node.
 */
internal class EnforceSingleConnectionJob(private val manager: NodeManager, private val nodeId: String) {
    suspend operator fun invoke() {
        manager.enforceSingleConnectionPerNetwork(nodeId, false)
    }
}
