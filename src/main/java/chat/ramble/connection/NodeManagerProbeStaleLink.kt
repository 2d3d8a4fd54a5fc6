/*
 * Delegates to probeLink with the given node and transport, doing nothing else.
 */
package chat.ramble.connection

import chat.ramble.domain.model.Node
import chat.ramble.protocol.Transport

internal suspend fun NodeManager.probeStaleLink(node: Node, transport: Transport) {
    probeLink(node, transport)
}
