/*
 * Ends the node-sync phase, then emits the completion frame for configId.
 */
package chat.ramble.connection.multinode

internal fun MeshtasticSlotBridge.finishWantConfig(configId: Long) {
    nodesSyncActive = false
    emit(configComplete(configId))
}
