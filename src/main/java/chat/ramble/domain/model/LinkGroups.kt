/*
 * Every operation takes an immutable id-to-group map and returns a new one, after pruning any
 * group left with a single member. A caller can keep the old map and pass both maps to diff to
 * learn what must be persisted.
 */
package chat.ramble.domain.model

/**
 * Link groups as a map from node id to a shared group id. [link] merges (reusing one member's group when
 * present, else minting a new group id), [unlink] removes a member, [rename] follows an id change. [diff]
 * derives persistence changes; [groupsOf] exposes the member lists. A group survives while at least two
 * members share its id (singletons dropped).
 */
object LinkGroups {

    /**
     * Example: with rows {a:g1, b:g1, c:g2} and ids [a, c], the chosen group is g1. Every row in
     * g1 or g2 becomes g1, so b is pulled in as well. A list with fewer than two distinct ids
     * returns rows unchanged.
     */
    fun link(rows: Map<String, String>, ids: List<String>, newGroupId: () -> String): Map<String, String> {
        val clique = ids.distinct()
        if (clique.size < 2) return rows
        // Prefer the first id's group, then any member's group, else mint a new one.
        val existing = rows[clique.first()] ?: clique.firstNotNullOfOrNull { rows[it] }
        // newGroupId is called only when none of the listed ids already has a group.
        val group = existing ?: newGroupId()
        // Any group that overlaps the link is dissolved into the unified group.
        val merged = clique.mapNotNull { rows[it] }.toSet()
        return rows
            .mapValues { (_, g) -> if (g in merged) group else g }
            .toMutableMap()
            .apply { clique.forEach { this[it] = group } }
            .withoutSingletons()
    }

    fun unlink(rows: Map<String, String>, id: String): Map<String, String> {
        if (id !in rows) return rows
        // Removing one member of a pair also drops its partner, because that partner is left as a
        // singleton.
        return (rows - id).withoutSingletons()
    }

    fun rename(rows: Map<String, String>, oldId: String, newId: String): Map<String, String> {
        if (oldId == newId) return rows
        val group = rows[oldId] ?: return rows
        val existing = rows[newId]
        // Example for the last branch: renaming a to x in {a:g1, b:g1, x:g2, y:g2} moves b to g2,
        // giving {b:g2, x:g2, y:g2}.
        val next = when {
            // Plain id swap; skip the per-row traversal.
            existing == null -> (rows - oldId) + (newId to group)
            // newId is already in the same group; just drop the old id. No traversal needed.
            existing == group -> rows - oldId
            // newId is in a different group; subsume oldId's group into it.
            else -> (rows - oldId).mapValues { (_, g) -> if (g == group) existing else g }
        }
        return next.withoutSingletons()
    }

    /**
     * What must persist for a transition from [before] to [after]. Anything in [after] but not [before] is an
     * insert.
     */
    fun diff(before: Map<String, String>, after: Map<String, String>): LinkGroupDiff = LinkGroupDiff(
        deletes = before.keys - after.keys,
        moves = after.filter { (id, group) -> id in before && before[id] != group },
        inserts = after.filterKeys { it !in before },
    )

    fun groupsOf(rows: Map<String, String>): List<List<String>> =
        rows.entries.groupBy({ it.value }, { it.key }).values.filter { it.size >= 2 }

    private fun Map<String, String>.withoutSingletons(): Map<String, String> {
        // Counts are taken on the already changed map, so a group that has shrunk to one row
        // disappears together with that row.
        val counts = values.groupingBy { it }.eachCount()
        return filter { (_, g) -> (counts[g] ?: 0) >= 2 }
    }
}
