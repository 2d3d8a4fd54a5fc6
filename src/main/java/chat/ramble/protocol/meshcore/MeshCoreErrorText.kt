/*
 * Builds the user-facing explanation for a MeshCore error reason. Known codes map through
 * MeshCoreErrorCode to fixed phrases, and any other number is quoted, so 9 gives
 * "unknown error code 9".
 */
package chat.ramble.protocol.meshcore

/**
 * A user-facing explanation for a MeshCore error reason [code]; codes this app does
 * not know are reported by number.
 */
fun meshCoreErrorText(code: Int): String = when (MeshCoreErrorCode.fromWire(code)) {
    MeshCoreErrorCode.UNSUPPORTED_COMMAND -> "the node firmware does not support that command"
    MeshCoreErrorCode.NOT_FOUND -> "the node does not have that contact or channel"
    MeshCoreErrorCode.TABLE_FULL -> "the node has no room left in that table"
    MeshCoreErrorCode.BAD_STATE -> "the node is busy or in the wrong state"
    MeshCoreErrorCode.FILE_IO -> "the node failed to read or write its storage"
    MeshCoreErrorCode.ILLEGAL_ARGUMENT -> "the node rejected an argument"
    null -> "unknown error code $code"
}
