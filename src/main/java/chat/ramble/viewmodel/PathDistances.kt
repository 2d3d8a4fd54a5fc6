package chat.ramble.viewmodel

/**
 * Distance labels for a message's path: [legLabels] holds one label per leg, null where a leg's
 * length is unknown, and [totalLabel] is the total, or null when there is none.
 */
data class PathDistances(val legLabels: List<String?>, val totalLabel: String?)
