/*
 * Holds display data for one slot of a multi-node device: its protocol, radio, run state, and
 * optional node and network identifiers.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.multinode.RmnProtocol

data class MultiNodeSlotItem(
    val slotUid: String,
    val index: Int,
    val protocol: RmnProtocol,
    val radioLabel: String,
    val name: String,
    val running: Boolean,
    val nodeId: String?,
    val networkId: String?,
    val networkName: String?,
)
