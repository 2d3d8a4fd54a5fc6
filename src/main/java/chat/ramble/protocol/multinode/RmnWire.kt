/*
 * Wraps a single writer or reader around one message's bytes.
 */
package chat.ramble.protocol.multinode

/** Builds a message into a fresh writer and returns its bytes. */
fun rmnProto(block: RmnWriter.() -> Unit): ByteArray {
    val writer = RmnWriter()
    writer.block()
    return writer.toByteArray()
}

/** Calls [onField] with each field number until the input is exhausted. */
internal fun rmnRead(bytes: ByteArray, onField: RmnReader.(Int) -> Unit) {
    val reader = RmnReader(bytes)
    while (true) {
        val next = reader.next()
        // A negative field number ends the input; onField must consume or skip each field's value.
        if (next < 0) return
        reader.onField(next)
    }
}
