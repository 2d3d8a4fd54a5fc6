/*
 * Answers each host command with one queued output frame, flushing any held events before the
 * first one.
 */
package chat.ramble.connection.multinode

/**
 * On the first call, marks the bridge ready and replays the events held until then, in
 * arrival order. Then answers with the next queued frame, or a bare 10 when none is waiting.
 */
internal fun MeshCoreSlotBridge.drainOnCommand() {
    if (!ready) {
        ready = true
        // Copying before clearing keeps the loop off held while handle runs.
        val burst = held.toList()
        held.clear()
        burst.forEach(::handle)
    }
    emit(inbox.removeFirstOrNull() ?: byteArrayOf(10))
}
