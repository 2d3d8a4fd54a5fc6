/*
 * Describes one route option for a contact with observation statistics; id and isSuggestion are
 * recomputed on each read.
 */
package chat.ramble.domain.relay

/**
 * A route candidate for a contact.
 */
data class ContactPathCandidate(
  val direction: PathDirection,
  val hops: List<String>,
  val origin: PathOrigin,
  val displayHops: List<String> = hops,
  val observationCount: Int = 0,
  val lastSeenMs: Long? = null,
  val lastConfirmedMs: Long? = null,
  val bestRoundTripMs: Long? = null,
  val isCurrent: Boolean = false,
  val directionSupport: Int? = null,
) {
  /**
   * Lowercased direction name, a colon, then hops dash-joined, e.g. hops [a1, b2] end in "a1-b2".
   */
  val id: String
    get() = "${direction.name.lowercase()}:${hops.joinToString(separator = "-")}"

  val isSuggestion: Boolean
    get() = origin == PathOrigin.SUGGESTED_REVERSED_INBOUND || origin == PathOrigin.SUGGESTED_GRAPH || origin == PathOrigin.SUGGESTED_BETTER
}
