/*
 * Sends an add-slot command for the given config, throws MultiNodeException with the manager's
 * refusal text if the reply is not ok, then returns a slot from the session's list.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnSlot
import chat.ramble.protocol.multinode.RmnSlotConfig
import chat.ramble.protocol.multinode.RmnToDevice

internal class AddSlotRequest(
    private val session: MultiNodeSession,
    private val config: RmnSlotConfig,
    private val manager: MultiNodeManager,
) {
    suspend operator fun invoke(): RmnSlot {
        val result = session.request(RmnToDevice.AddSlot(config), 30_000L)
        if (!result.ok) throw MultiNodeException(result.code, manager.refusal(result))
        // The list is read after the reply, so if it is empty the call throws even though the
        // device accepted the request.
        val slots = session.slots.value
        // Prefer the newest slot on the requested radio, else the most recently created one.
        return slots.lastOrNull { it.config.radio == config.radio }
            ?: session.slots.value.maxByOrNull { it.createdUnixMs }
            ?: throw MultiNodeException(
                result.code,
                "The multi-node added the slot but did not report it",
            )
    }
}
