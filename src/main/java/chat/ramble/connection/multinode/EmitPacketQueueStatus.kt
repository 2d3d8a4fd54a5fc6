/*
 * Emits a queue-status frame carrying the given outgoing packet's id.
 */
package chat.ramble.connection.multinode

internal fun MeshtasticSlotBridge.emitPacketQueueStatus(p: MeshtasticSlotBridge.OutPacket) =
    emit(queueStatus(p.id))
