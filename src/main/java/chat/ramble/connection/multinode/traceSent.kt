/*
 * Records the trace tag in arrival order, then replies with a non-flood sent frame carrying it.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnResult

/** Queue the trace tag and answer as a direct send with a 15 s default timeout. */
internal fun MeshCoreSlotBridge.traceSent(tag: Int, res: RmnResult) {
    traceTags.addLast(tag)
    emit(sent(false, tag, timeoutOr(res, 15000)))
}
