/*
 * Turns a send-status record into a tagged binary field stream and back. write hands each property
 * to RmnWriter in ascending tag order. read starts from a zeroed QUEUED record and replaces one
 * property per decoded tag via copy, so a repeated tag keeps its last value and a missing tag
 * keeps the default.
 */
package chat.ramble.protocol.multinode

/**
 * Status update for a send request, identified by [reqId].
 *
 * Encoded as numbered fields 1..15 via [RmnWriter] and decoded by [read];
 * unknown fields are skipped.
 */
data class RmnSendStatus(
    val reqId: Int,
    val slotUid: Long,
    val packetId: Long,
    val state: RmnSendState,
    val atUnixMs: Long = 0,
    val airtimeMs: Int = 0,
    val rttMs: Int = 0,
    val relayNode: Long = 0,
    val path: ByteArray = ByteArray(0),
    val rssiDbm: Int = 0,
    val snrDb: Float = 0f,
    val reason: Int = 0,
    val detail: String = "",
    val seq: Long = 0,
    val txAttempts: Int = 0,
) {
    internal fun write(w: RmnWriter) {
        // This order only fixes the byte layout, since read accepts the tags in any order.
        w.uint(1, reqId)
        w.fixed64(2, slotUid)
        w.uint(3, packetId)
        // The state travels as its wire number and comes back through RmnSendState.of.
        w.uint(4, state.wire)
        w.uint(5, atUnixMs)
        w.uint(6, airtimeMs)
        w.uint(7, rttMs)
        w.uint(8, relayNode)
        w.bytes(9, path)
        // Signal strength uses the signed encoding, matched by sint in read, because dBm readings
        // usually sit below zero.
        w.sint(10, rssiDbm)
        w.float(11, snrDb)
        w.uint(12, reason)
        w.string(13, detail)
        w.uint(14, seq)
        w.uint(15, txAttempts)
    }

    companion object {
        fun read(b: ByteArray): RmnSendStatus {
            // These starting values remain for any absent tag, so an empty input decodes to
            // request 0 in state QUEUED.
            var s = RmnSendStatus(0, 0L, 0L, RmnSendState.QUEUED)
            val r = RmnReader(b)
            while (true) {
                // A negative field number marks the end of the input
                val next = r.next()
                if (next < 0) break
                when (next) {
                    1 -> s = s.copy(reqId = r.int())
                    2 -> s = s.copy(slotUid = r.fixed64())
                    3 -> s = s.copy(packetId = r.varint())
                    4 -> s = s.copy(state = RmnSendState.of(r.int()))
                    5 -> s = s.copy(atUnixMs = r.varint())
                    6 -> s = s.copy(airtimeMs = r.int())
                    7 -> s = s.copy(rttMs = r.int())
                    8 -> s = s.copy(relayNode = r.uint32())
                    9 -> s = s.copy(path = r.bytes())
                    10 -> s = s.copy(rssiDbm = r.sint())
                    11 -> s = s.copy(snrDb = r.float())
                    12 -> s = s.copy(reason = r.int())
                    13 -> s = s.copy(detail = r.string())
                    14 -> s = s.copy(seq = r.varint())
                    15 -> s = s.copy(txAttempts = r.int())
                    else -> r.skip()
                }
            }
            return s
        }
    }
}
