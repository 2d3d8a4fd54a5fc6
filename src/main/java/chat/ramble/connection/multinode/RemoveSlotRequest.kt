/*
 * Asks the device to remove one slot by its uid and, only after an ok reply, marks that slot
 * removed in the session.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnToDevice

internal class RemoveSlotRequest(
    private val session: MultiNodeSession,
    private val slotUid: Long,
    private val manager: MultiNodeManager,
) {
    suspend operator fun invoke() {
        val result = session.request(RmnToDevice.RemoveSlot(slotUid), 30_000L)
        if (!result.ok) throw MultiNodeException(result.code, manager.refusal(result))
        session.markRemoved(slotUid)
    }
}
