package chat.ramble.domain.model

/** One position fix shown for a group. */
data class GroupPositionFix(
    val contactId: String?,
    val latitude: Double,
    val longitude: Double,
    val timestampMs: Long,
    /** Name of the waypoint this fix came from, if any. */
    val waypointName: String? = null,
    /** Id of the waypoint this fix came from, if any. */
    val waypointId: String? = null,
    /** Identity of the fix: the contact id, or the coordinates when there is no contact. */
    val key: String = contactId ?: "$latitude,$longitude",
)
