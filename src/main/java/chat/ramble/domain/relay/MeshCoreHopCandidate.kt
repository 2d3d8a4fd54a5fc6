/*
 * Pairs one hop's possible contact with a fallback label and probability.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact

/**
 * A single candidate in a MeshCore path hop.
 * When [contact] is null, the hop is unknown and only [label] describes it.
 */
data class MeshCoreHopCandidate(
  val contact: Contact?, // null if unknown
  val label: String, // fallback label
  val probability: Double,
) {
  val isUnknown: Boolean
    get() = contact == null
  /**
   * Uses the contact's displayName only when it has a long or short name; otherwise the label.
   */
  val title: String
    get() = contact?.takeIf { it.longName != null || it.shortName != null }?.displayName ?: label
}
