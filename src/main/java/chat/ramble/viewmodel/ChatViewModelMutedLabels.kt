/*
 * Pairs each muted id with its contact's short label, or null when no contact matches.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact

internal fun mutedLabels(
    set: Set<String>,
    map: Map<String, Contact>,
): Map<String, String?> = set.associate { id -> id to map[id]?.shortLabel }
