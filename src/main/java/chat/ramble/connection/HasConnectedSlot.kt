/*
 * True when a connected slot's node has the given id; nodeless slots never match.
 */
package chat.ramble.connection

fun List<ConnectionSlot>.hasConnectedSlot(
    nodeId: String
): Boolean = any { it.node?.id == nodeId && it.isConnected }
