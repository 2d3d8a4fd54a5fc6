/*
 * Resolves a sender's MeshCore direct-message retry policy, preferring a per-sender setting over
 * the current node's default.
 */
package chat.ramble.connection

import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.AppStateKeys

import kotlin.jvm.internal.Ref

internal class MeshCoreDmRetryPolicyReader(
    private val nodeManager: NodeManager,
    private val currentNode: Ref.ObjectRef<Node>,
) {
    suspend operator fun invoke(
        senderPublicKey: String,
    ): MeshCoreDmRetryPolicy {
        val repo = nodeManager.appStateRepository
        // The node-wide key is read only when the per-sender value is null. If both are absent,
        // fromStorage receives null.
        return MeshCoreDmRetryPolicy.fromStorage(
            repo.get(AppStateKeys.meshCoreDmRetries(senderPublicKey))
                ?: repo.get(AppStateKeys.meshCoreRetries(currentNode.element.id)),
        )
    }
}
