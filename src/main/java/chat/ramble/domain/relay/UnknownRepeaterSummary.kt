/*
 * Gathers what is known about one unidentified repeater (sightings, senders, time seen, prefix
 * widths, routes, neighbouring hops, alternative prefix forms and candidate contacts) into one
 * value, plus fixed explanations of why it cannot be traced.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact

/**
 * What is known about one repeater that has no matching identity.
 *
 * [untraceableReason] is one of the reason constants below, or null.
 */
data class UnknownRepeaterSummary(
    val sightingCount: Int,
    val senderCount: Int,
    val firstSeenMs: Long?,
    val lastSeenMs: Long?,
    val widthsSeen: List<Int>,
    val directCount: Int,
    val routes: List<UnknownRepeaterRoute>,
    val upstream: List<HopCount>,
    val downstream: List<HopCount>,
    val widerForms: List<HopCount>,
    val narrowerForms: List<NarrowerForm>,
    val possibleMatches: List<Contact>,
    val hopResolutions: Map<String, MeshCoreHopResolution>,
    val untraceableReason: String?,
) {
    /**
     * Each reason is a compile-time constant, so callers can test untraceableReason against these
     * constants by plain equality.
     */
    companion object {
        const val NO_ROUTE_REASON =
            "No stored path through this repeater reached your node, so no route to it is known."

        const val ONE_BYTE_REASON =
            "A 1-byte prefix names about 1 in 256 repeaters. A trace needs 2 bytes."

        const val ALL_ROUTES_BLOCKED_REASON =
            "Every known route to this repeater has a hop that cannot be named at 2 bytes."
    }
}
