/*
 * Gives the MeshCore scope label of a message only when the node uses MeshCore; any other protocol
 * or a null node yields null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.MeshCoreScope
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol

internal fun meshcoreScopeLabel(
    message: Message?,
    node: Node?,
): String? =
    if (node?.protocol == NodeProtocol.MESHCORE) {
        MeshCoreScope.label(message?.meshcoreScope)
    } else {
        null
    }
