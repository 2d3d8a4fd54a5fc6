/*
 * Reads the node-wide MeshCore retry policy for the node the shared ref currently holds.
 */
package chat.ramble.connection

import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.AppStateKeys

import kotlin.jvm.internal.Ref

/**
 * Uses the same node-wide key that MeshCoreDmRetryPolicyReader falls back to, so both agree when
 * no per-sender value exists.
 */
internal class MeshCoreRetryPolicyReader(
    private val nodeManager: NodeManager,
    private val currentNode: Ref.ObjectRef<Node>,
) {
    /**
     * Returns the MeshCore retry policy stored for the current node.
     */
    suspend operator fun invoke(): MeshCoreDmRetryPolicy =
        MeshCoreDmRetryPolicy.fromStorage(
            nodeManager.appStateRepository.get(AppStateKeys.meshCoreRetries(currentNode.element.id)),
        )
}
