/*
 * Rewrites the contact link table so that contacts sharing a group row count as linked. Each
 * public method loads the existing contactId-to-groupId rows for the contacts involved into a map.
 * It then asks LinkGroups for the desired grouping and for the diff against the current one. The
 * shared apply step writes that diff back.
 */
package chat.ramble.persistence

import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.LinkGroupDiff
import chat.ramble.domain.model.LinkGroups
import chat.ramble.util.currentTimeMs
import chat.ramble.util.generateUuid

object ContactLinkWrites {

    fun renameInTxn(db: chat.ramble.db.RambleDatabase, oldId: String, newId: String) {
        // Renaming a contact to its own id changes no grouping.
        if (oldId == newId) return
        val groups = mutableMapOf<String, String>()
        db.contactLinkQueries.selectGroupRowsFor(listOf(oldId, newId)).executeAsList()
            .forEach { groups[it.contactId] = it.groupId }
        // A contact without a group row has no link to carry over.
        if (oldId !in groups) return

        // The timestamp comes from the clock here, while linkInTxn takes it from the caller.
        apply(db, LinkGroups.diff(groups, LinkGroups.rename(groups, oldId, newId)), currentTimeMs())
    }

    fun unlinkInTxn(db: chat.ramble.db.RambleDatabase, contactId: String) {
        val groups = mutableMapOf<String, String>()
        db.contactLinkQueries.selectGroupRowsFor(listOf(contactId)).executeAsList()
            .forEach { groups[it.contactId] = it.groupId }
        // An unlinked contact leaves the table unchanged.
        if (contactId !in groups) return

        apply(db, LinkGroups.diff(groups, LinkGroups.unlink(groups, contactId)), currentTimeMs())
    }

    fun linkInTxn(db: chat.ramble.db.RambleDatabase, ids: List<String>, nowMs: Long) {
        // Fewer than two distinct ids cannot form a link, so ["a", "a"] returns at once.
        if (ids.distinct().size < 2) return

        val groups = mutableMapOf<String, String>()
        db.contactLinkQueries.selectGroupRowsFor(ids).executeAsList()
            .forEach { groups[it.contactId] = it.groupId }

        // New group ids are generated on demand by the supplied lambda.
        apply(db, LinkGroups.diff(groups, LinkGroups.link(groups, ids) { generateUuid() }), nowMs)
    }

    /**
     * Writes the diff as deletes, then group moves, then inserts, and skips the writes entirely
     * when the diff is empty.
     */
    private fun apply(db: chat.ramble.db.RambleDatabase, diff: LinkGroupDiff, nowMs: Long) {
        if (diff.isEmpty()) return
        with(db.contactLinkQueries) {
            diff.deletes.forEach { delete(it) }
            diff.moves.forEach { (id, group) -> setGroup(group, id) }
            diff.inserts.forEach { (id, group) -> insert(id, group, nowMs) }
        }
    }
}
