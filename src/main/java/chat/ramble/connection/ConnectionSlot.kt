/*
 * Immutable snapshot of one indexed connection slot: its node, transport and state, plus optional
 * radio, power, clock and signal readings; every field is val, so changes go through copy().
 */
package chat.ramble.connection

import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Node
import chat.ramble.protocol.Transport

data class ConnectionSlot(
    val index: Int,
    val node: Node? = null,
    val transport: Transport? = null,
    val state: ConnectionState = ConnectionState.Disconnected,
    val channelUtilization: List<Float> = emptyList(),
    val isSyncing: Boolean = false,
    val bleRssi: Int? = null,
    val batteryLevel: Int? = null,
    val voltage: Float? = null,
    val clockOffsetMs: Long? = null,
    val clockReadAtMs: Long? = null,
    val lastSnr: Float? = null,
    val lastSnrAt: Long? = null,
    val snrStale: Boolean = false,
) {
    /**
     * Empty depends only on node, so a slot holding a transport but no node still counts as empty.
     */
    val isEmpty get() = node == null
    val isConnected get() = state is ConnectionState.Connected
}
