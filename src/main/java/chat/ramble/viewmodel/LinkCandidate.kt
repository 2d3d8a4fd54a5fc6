/*
 * Wraps a contact with its match kind and linked group names, and derives the display text from
 * those two each time it is read.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

/** One contact that could be linked, with the reason it matched. */
data class LinkCandidate(
    val contact: Contact,
    val match: LinkMatch,
    val score: Double,
    val groupNames: List<String>,
) {
    /** Why this contact is a candidate, or null when it is unmatched. */
    val reason: String? get() = when (match) {
        LinkMatch.BOTH -> "Name and first hop"
        LinkMatch.NAME_ONLY -> "Name match"
        LinkMatch.GRAPH_ONLY -> "Shared first hop"
        // Unmatched contacts get no reason, so the caption shows only the linked count.
        LinkMatch.UNMATCHED -> null
    }

    /**
     * Joins the reason and linked count with a dot, e.g. NAME_ONLY with two group names gives
     * "Name match · linked with 2"; null when both are absent.
     */
    val caption: String? get() = listOfNotNull(
        reason,
        if (groupNames.isNotEmpty()) "linked with ${groupNames.size}" else null,
    ).joinToString(" · ").ifEmpty { null }

    /**
     * Asks whether to link every contact this one is already linked with,
     * or null when it has no linked names.
     */
    val mergePrompt: String? get() = if (groupNames.isNotEmpty()) {
        "${contact.displayName} is already linked with ${joinNames(groupNames)}. " +
            "Link all of them?"
    } else {
        null
    }
}
