/*
 * Wraps manager.openLink as a plain function value that maps a MultiNodeLink to a Transport.
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.MultiNodeLink
import chat.ramble.protocol.Transport

internal class OpenLinkFunction(
    private val manager: MultiNodeManager,
) : (MultiNodeLink) -> Transport {
    override operator fun invoke(link: MultiNodeLink): Transport =
        manager.openLink(link)
}
