/*
 * Answers a direct send with its routing mode, ack code and timeout.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnResult

/** Resolve the transport, track the echo so the ack is correlatable, answer. */
internal fun MeshCoreSlotBridge.sendDirect(res: RmnResult, prefix: ByteArray, ack: Long) {
    // The result's route wins; otherwise it floods unless the contact under that prefix has an out
    // path, so unknown contacts flood.
    val flood = res.routeFlood ?: (contacts[prefix.hex()]?.hasOutPath != true)
    // A zero ack is not tracked.
    if (ack != 0L) pendingAcks.add(ack)
    emit(sent(flood, ack.toInt(), timeoutOr(res, if (flood) 20000 else 8000)))
}
