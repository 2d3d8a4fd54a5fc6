/*
 * Stores raw TNC2 text keyed by message id and reads it back by that id. It also periodically runs
 * the deleteOrphans query.
 */
package chat.ramble.persistence

import chat.ramble.db.RambleDatabase
import chat.ramble.domain.repository.AprsRawPacketRepository

/** SQLDelight [AprsRawPacketRepository] (packet-level APRS). */
class SqlDelightAprsRawPacketRepository(
    private val db: RambleDatabase,
) : AprsRawPacketRepository {

    /**
     * The counter starts at zero for each repository instance, so sweeps run on that instance's
     * 50th, 100th, and later saves.
     */
    private var saves = 0

    override suspend fun save(messageId: String, tnc2: String, timestampMs: Long) {
        db.aprsRawPacketQueries.upsert(messageId, tnc2, timestampMs)
        // Amortized sweep of orphaned rows, once every SWEEP_EVERY saves.
        if (++saves % SWEEP_EVERY == 0) db.aprsRawPacketQueries.deleteOrphans()
    }

    override suspend fun get(messageId: String): String? =
        db.aprsRawPacketQueries.selectByMessageId(messageId).executeAsOneOrNull()

    private companion object {
        const val SWEEP_EVERY = 50
    }
}
