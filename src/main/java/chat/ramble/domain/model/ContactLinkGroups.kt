package chat.ramble.domain.model

/** Restrict stored link groups to the ids in [ids], without duplicates, and
 *  keep only groups that still contain at least two ids.
 */
fun linkGroupsWithin(groups: List<List<String>>, ids: Set<String>): List<List<String>> =
    groups.map { group -> group.filter { it in ids }.distinct() }.filter { it.size >= 2 }
