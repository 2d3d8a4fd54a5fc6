/*
 * Gives derived views over one hop's ordered candidate list, where position decides rank: index 0
 * is the best guess and the rest are alternatives.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact

/**
 * The candidate forwarders behind one route hop: the [best] guess first, followed by any
 * [alternatives].
 */
data class MeshCoreHopResolution(
    val hopHex: String,
    val candidates: List<MeshCoreHopCandidate>,
) {
    val best: MeshCoreHopCandidate? get() = candidates.firstOrNull()

    /** The contact of the best candidate, or null when there is none. */
    val bestContact: Contact? get() = best?.contact

    /** True when there is a best candidate but it carries no contact. */
    val bestIsUnknown: Boolean get() = best != null && best?.contact == null

    /**
     * Empty when there are fewer than two candidates, which is also when isAmbiguous is false.
     */
    val alternatives: List<MeshCoreHopCandidate> get() = candidates.drop(1)
    val alternativeLabels: String get() = alternatives.joinToString(", ") { it.label }
    val isAmbiguous: Boolean get() = candidates.size > 1
    /**
     * True for an empty candidate list, since all holds vacuously.
     */
    val hasNoKnownRepeater: Boolean get() = candidates.all { it.isUnknown }

    /** The contacts of all candidates that carry one. */
    val knownContacts: List<Contact>
        get() =
            candidates.mapNotNull { candidate ->
                candidate.contact
            }
}
