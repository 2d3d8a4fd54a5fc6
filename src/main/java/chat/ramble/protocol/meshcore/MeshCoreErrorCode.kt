/*
 * Names the numeric reason codes found in MeshCore error responses. fromWire returns null for any
 * number not listed, such as 0 or 7.
 */
package chat.ramble.protocol.meshcore

/**
 * Reason codes a MeshCore node reports in its error responses.
 */
enum class MeshCoreErrorCode(val wire: Int) {
    UNSUPPORTED_COMMAND(1),
    NOT_FOUND(2),
    TABLE_FULL(3),
    BAD_STATE(4),
    FILE_IO(5),
    ILLEGAL_ARGUMENT(6),
    ;

    companion object {
        fun fromWire(code: Int): MeshCoreErrorCode? = entries.firstOrNull { it.wire == code }
    }
}
