/*
 * Describes one traceroute attempt toward a contact. It links the attempt to the activity records
 * it watches and, once resolved, records when and the round-trip time.
 */
package chat.ramble.domain.model

/**
 * A traceroute attempt towards [contact] and its current [status].
 */
data class TraceroutePeekItem(
    val id: String,
    val contact: Contact,
    /** Time the trace was started (epoch ms). */
    val startedAtMs: Long,
    val status: TraceroutePeekStatus,
    /** Id of the activity record this attempt watches, if known. */
    val activityId: String?,
    /** Id of the pre-send placeholder activity record, if any. */
    val placeholderActivityId: String?,
    /** Time the attempt was resolved (epoch ms), if it has been. */
    val resolvedAtMs: Long? = null,
    /** Resolved round-trip ms, if any. */
    val roundTripMs: Long? = null,
) {
    /**
     * Reads the status alone; resolvedAtMs and roundTripMs are not consulted.
     */
    val isInFlight: Boolean get() = status == TraceroutePeekStatus.IN_FLIGHT
}
