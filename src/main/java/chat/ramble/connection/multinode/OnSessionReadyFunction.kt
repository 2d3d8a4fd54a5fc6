/*
 * Wraps manager.onSessionReady as a suspend function value that passes a link and session through
 * unchanged and returns Unit.
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.MultiNodeLink

internal class OnSessionReadyFunction(
    private val manager: MultiNodeManager,
) : suspend (MultiNodeLink, MultiNodeSession) -> Unit {
    override suspend operator fun invoke(link: MultiNodeLink, session: MultiNodeSession) {
        manager.onSessionReady(link, session)
    }
}
