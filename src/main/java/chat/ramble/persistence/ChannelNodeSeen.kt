/*
 * Upserts a (channel, contact) seen record through two queries, stamping atMs.
 */
package chat.ramble.persistence

import chat.ramble.db.RambleDatabase

/**
 * Record-or-bump a (channel, node) appearance. Only channels whose key
 * starts with `nc:` are recorded; any other (or null) channel key is a
 * silent no-op.
 */
fun markHeardOnChannel(
    db: RambleDatabase,
    channelKey: String?,
    contactId: String,
    atMs: Long,
) {
    if (channelKey == null || !channelKey.startsWith("nc:")) return
    val q = db.channelNodeSeenQueries
    // Inserts first so the row exists. A duplicate is ignored, and bump then runs whether the row
    // was new or already present.
    q.insertOrIgnore(channelKey, contactId, atMs)
    q.bump(atMs, channelKey, contactId)
}
