/*
 * Wraps manager.hello as a suspend function value that returns the manager's Hello message for a
 * given MultiNodeLink.
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.MultiNodeLink
import chat.ramble.protocol.multinode.RmnToDevice

internal class HelloFunction(
    private val manager: MultiNodeManager,
) : suspend (MultiNodeLink) -> RmnToDevice.Hello {
    override suspend operator fun invoke(link: MultiNodeLink): RmnToDevice.Hello =
        manager.hello(link)
}
