/*
 * Collects slot-list updates and, for each one, passes the manager, device id, device info, link
 * and session to MultiNodeManager.saveQuietly; the list contents themselves are never read.
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.MultiNodeLink
import chat.ramble.protocol.multinode.RmnDeviceInfo
import chat.ramble.protocol.multinode.RmnSlot

import kotlinx.coroutines.flow.FlowCollector

// Quietly re-saves the node record for every slot list it receives.
internal class SlotSaver(
    private val manager: MultiNodeManager,
    private val deviceId: String,
    private val info: RmnDeviceInfo,
    private val link: MultiNodeLink,
    private val session: MultiNodeSession,
) : FlowCollector<List<RmnSlot>> {
    override suspend fun emit(value: List<RmnSlot>) {
        MultiNodeManager.saveQuietly(manager, deviceId, info, link, session)
    }
}
