/*
 * Carries a device's reply to one request: a status, text, validation issues and request-specific
 * values. write and read map each property to a fixed field number, with issues as repeated nested
 * messages.
 */
package chat.ramble.protocol.multinode

data class RmnResult(
    val reqId: Int,
    val code: RmnErrorCode = RmnErrorCode.OK,
    val message: String = "",
    val issues: List<RmnValidationIssue> = emptyList(),
    val packetId: Long = 0,
    val contactsCursor: Long = 0,
    /** Node private key. Handle with extreme care. */
    val privateKey: ByteArray = ByteArray(0),
    val routeFlood: Boolean? = null,
    val estTimeoutMs: Long? = null,
) {
    val ok: Boolean get() = code == RmnErrorCode.OK

    internal fun write(w: RmnWriter) {
        w.uint(1, reqId); w.uint(2, code.wire); w.string(3, message)
        for (i in issues) w.message(4) { i.write(this) }
        w.uint(5, packetId); w.uint(6, contactsCursor); w.bytes(7, privateKey)
        // routeFlood becomes 1 or 0, and a null routeFlood or estTimeoutMs is passed to optUint
        // unchanged.
        w.optUint(8, routeFlood?.let { if (it) 1L else 0L }); w.optUint(9, estTimeoutMs)
    }
    companion object {
        fun read(b: ByteArray): RmnResult {
            // Issues are gathered in a separate list and attached only at return, so each field 4
            // adds one issue instead of replacing the last.
            var o = RmnResult(0); val issues = mutableListOf<RmnValidationIssue>()
            val r = RmnReader(b)
            while (true) {
                val f = r.next()
                if (f < 0) return o.copy(issues = issues)
                when (f) {
                    1 -> o = o.copy(reqId = r.int())
                    2 -> o = o.copy(code = RmnErrorCode.of(r.int()))
                    3 -> o = o.copy(message = r.string())
                    4 -> issues.add(RmnValidationIssue.read(r.bytes()))
                    5 -> o = o.copy(packetId = r.varint())
                    6 -> o = o.copy(contactsCursor = r.varint())
                    7 -> o = o.copy(privateKey = r.bytes())
                    // Fields 8 and 9 stay null unless present, which keeps absent apart from false
                    // or zero.
                    8 -> o = o.copy(routeFlood = r.bool())
                    9 -> o = o.copy(estTimeoutMs = r.uint32())
                    else -> r.skip()
                }
            }
        }
    }
}
