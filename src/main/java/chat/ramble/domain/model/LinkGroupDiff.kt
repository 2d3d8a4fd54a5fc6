/*
 * Carries the three change sets that LinkGroups.diff computes. isEmpty holds only when the two
 * snapshots were identical maps.
 */
package chat.ramble.domain.model

/** The change [LinkGroups.diff] derives between two snapshots of the link-group map. */
data class LinkGroupDiff(
    /** Ids present before but no longer present after. */
    val deletes: Set<String>,
    /** Ids already in [deletes] carry no entry here. */
    val moves: Map<String, String>,
    val inserts: Map<String, String>,
) {
    fun isEmpty(): Boolean = deletes.isEmpty() && moves.isEmpty() && inserts.isEmpty()
}
