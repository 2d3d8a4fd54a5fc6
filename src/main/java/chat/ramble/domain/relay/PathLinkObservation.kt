package chat.ramble.domain.relay

/**
 * One stored path observation involving a counterpart contact, from which
 * link history is derived.
 *
 * @param contactId counterpart contact id.
 * @param contactHex the counterpart's advertised hex, used to match it
 *   when it appears as a relay inside someone else's capture.
 * @param hops relay-hop keys of the observed path.
 * @param linkSnrDb the capture's per-link SNR vector (dB), element `i`
 *   the reading of segment `i`; empty when unknown.
 * @param rxSnrDb SNR at the local leg — the fallback reading for inbound
 *   captures whose vector doesn't map onto the hops.
 */
data class PathLinkObservation(
    val contactId: String,
    val contactHex: String?,
    val contactRole: String?,
    val timestampMs: Long,
    val direction: PathDirection,
    val hops: List<String>,
    val linkSnrDb: List<Float?> = emptyList(),
    val rxSnrDb: Float? = null,
)
