/*
 * Emits a queue-status frame with id 0 instead of a packet's id.
 */
package chat.ramble.connection.multinode

internal fun MeshtasticSlotBridge.emitIdleQueueStatus() = emit(queueStatus(0L))
