/*
 * Remembers a key for path discovery in arrival order, then replies with a flood sent frame.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnResult

/** Queue the key for path discovery and answer as a flood send with a 30 s default timeout. */
internal fun MeshCoreSlotBridge.recordPathDiscovery(key: ByteArray, res: RmnResult) {
    pathDiscoveries.addLast(key)
    emit(sent(true, 0, timeoutOr(res, 30000)))
}
