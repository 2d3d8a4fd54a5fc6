/*
 * Encodes a validation finding as three string fields and decodes it back. Empty strings are
 * omitted on write and missing fields decode as empty, so an empty code, field or message
 * round-trips unchanged; unknown field numbers are skipped.
 */
package chat.ramble.protocol.multinode

/** Validation finding. */
data class RmnValidationIssue(
    val code: String,
    val field: String,
    val message: String,
) {
    internal fun write(w: RmnWriter) {
        w.string(1, code)
        w.string(2, field)
        w.string(3, message)
    }

    companion object {
        fun read(b: ByteArray): RmnValidationIssue = RmnReader(b).let { r ->
            var code = ""
            var field = ""
            var msg = ""
            while (true) {
                val next = r.next()
                if (next < 0) break
                when (next) {
                    1 -> code = r.string()
                    2 -> field = r.string()
                    3 -> msg = r.string()
                    else -> r.skip()
                }
            }
            RmnValidationIssue(code, field, msg)
        }
    }
}
