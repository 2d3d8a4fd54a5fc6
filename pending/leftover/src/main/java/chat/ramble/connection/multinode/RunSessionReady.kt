/*
 * Keeps the stored node record in step with slot changes while a session runs, and returns once
 * the session reports CLOSED.
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.MultiNodeLink
import chat.ramble.protocol.multinode.RmnDeviceInfo

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class RunSessionReady(
    private val session: MultiNodeSession,
    private val manager: MultiNodeManager,
    private val deviceId: String,
    private val info: RmnDeviceInfo,
    private val link: MultiNodeLink,
) {
    suspend operator fun invoke() = coroutineScope {
        val saver = launch {
            // drop(1) skips the first emitted list, so only later changes trigger a save.
            session.slots.drop(1).collect(
                SlotSaver(
                    manager = manager,
                    deviceId = deviceId,
                    info = info,
                    link = link,
                    session = session,
                ),
            )
        }
        // The saver is cancelled right after the wait, because coroutineScope would otherwise keep
        // waiting for the collection to finish.
        session.state.first { IsClosedState(it) }
        saver.cancel()
    }
}
