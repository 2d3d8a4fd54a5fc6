/*
 * Reads the current node's short-name forwarding setting from app state.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.AppStateKeys

import kotlin.jvm.internal.Ref

internal class ForwardingFlagReader(
    private val nodeManager: NodeManager,
    private val currentNode: Ref.ObjectRef<Node>,
) {
    /**
     * Only the exact string "1" means enabled. A missing key or any other text gives false.
     */
    suspend operator fun invoke(): Boolean =
        nodeManager.appStateRepository.get(
            AppStateKeys.shortNameForwarding(currentNode.element.id),
        ) == "1"
}
