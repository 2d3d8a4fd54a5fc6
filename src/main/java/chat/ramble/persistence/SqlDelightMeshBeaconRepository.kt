/*
 * Stores mesh beacon offers in the SQLDelight database and turns rows back into domain offers.
 * Reads go through the toMeshBeaconOffer extension, whether from the live observeAll flow or from
 * a single-row lookup. Writes go through record, which checks for an existing row and then either
 * inserts the offer or updates the fields that change on a repeat sighting. Int fields are widened
 * to Long columns, and the channel flag is stored as 1 or 0.
 */
package chat.ramble.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import chat.ramble.db.MeshBeaconEntity
import chat.ramble.db.RambleDatabase
import chat.ramble.domain.model.MeshBeaconOffer
import chat.ramble.domain.repository.MeshBeaconRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SqlDelightMeshBeaconRepository(private val db: RambleDatabase) : MeshBeaconRepository {

    /**
     * mapToList re-runs selectAll on Dispatchers.Default each time the query reports a change, so
     * every change emits the whole mapped list again.
     */
    override fun observeAll(): Flow<List<MeshBeaconOffer>> =
        db.meshBeaconQueries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { it.toMeshBeaconOffer() } }

    override suspend fun getById(id: String): MeshBeaconOffer? =
        db.meshBeaconQueries.selectById(id).executeAsOneOrNull()?.toMeshBeaconOffer()

    // Returns true when the offer was not stored yet and has been inserted.
    override suspend fun record(offer: MeshBeaconOffer): Boolean {
        var isNew = false
        // The existence check and the write it chooses run in one transaction, so they apply as a
        // single unit.
        db.transaction {
            val existing = db.meshBeaconQueries.selectById(offer.id).executeAsOneOrNull()
            if (existing == null) {
                db.meshBeaconQueries.insertNew(
                    id = offer.id,
                    message = offer.message,
                    offerRegion = offer.offerRegion.toLong(),
                    offerPreset = offer.offerPreset?.toLong(),
                    hasOfferChannel = if (offer.hasOfferChannel) 1L else 0L,
                    offerChannelNum = offer.offerChannelNum.toLong(),
                    offerChannelName = offer.offerChannelName,
                    offerChannelPsk = offer.offerChannelPsk,
                    heardRegion = offer.heardRegion?.toLong(),
                    heardBandwidthHz = offer.heardBandwidthHz?.toLong(),
                    heardSpreadFactor = offer.heardSpreadFactor?.toLong(),
                    lastSenderContactId = offer.lastSenderContactId,
                    lastSenderHexId = offer.lastSenderHexId,
                    lastHeardNodeId = offer.lastHeardNodeId,
                    firstHeardMs = offer.firstHeardMs,
                    lastHeardMs = offer.lastHeardMs,
                )
                // isNew is set inside the transaction lambda and read only after the transaction
                // block returns.
                isNew = true
            } else {
                // A repeat updates only the message, the heard-radio fields, the sender and node
                // ids, and lastHeardMs. The offer settings and firstHeardMs keep their values from
                // the first insert.
                db.meshBeaconQueries.recordRepeat(
                    message = offer.message,
                    heardRegion = offer.heardRegion?.toLong(),
                    heardBandwidthHz = offer.heardBandwidthHz?.toLong(),
                    heardSpreadFactor = offer.heardSpreadFactor?.toLong(),
                    lastSenderContactId = offer.lastSenderContactId,
                    lastSenderHexId = offer.lastSenderHexId,
                    lastHeardNodeId = offer.lastHeardNodeId,
                    lastHeardMs = offer.lastHeardMs,
                    id = offer.id,
                )
            }
        }
        return isNew
    }

    override suspend fun setIgnored(id: String, ignoredAtMs: Long?) {
        db.meshBeaconQueries.setIgnored(ignoredAtMs, id)
    }

    override suspend fun pruneOlderThan(cutoffMs: Long) {
        db.meshBeaconQueries.pruneStale(cutoffMs)
    }

    override suspend fun delete(id: String) {
        db.meshBeaconQueries.deleteById(id)
    }
}

/**
 * Long columns are narrowed with toInt, which keeps only the low 32 bits. hasOfferChannel is true
 * for any nonzero value, not only 1. heardCount and ignoredAtMs are read from the row, but record
 * never writes them.
 */
fun MeshBeaconEntity.toMeshBeaconOffer(): MeshBeaconOffer = MeshBeaconOffer(
    id = id,
    message = message,
    offerRegion = offerRegion.toInt(),
    offerPreset = offerPreset?.toInt(),
    hasOfferChannel = hasOfferChannel != 0L,
    offerChannelNum = offerChannelNum.toInt(),
    offerChannelName = offerChannelName,
    offerChannelPsk = offerChannelPsk,
    heardRegion = heardRegion?.toInt(),
    heardBandwidthHz = heardBandwidthHz?.toInt(),
    heardSpreadFactor = heardSpreadFactor?.toInt(),
    lastSenderContactId = lastSenderContactId,
    lastSenderHexId = lastSenderHexId,
    lastHeardNodeId = lastHeardNodeId,
    firstHeardMs = firstHeardMs,
    lastHeardMs = lastHeardMs,
    heardCount = heardCount.toInt(),
    ignoredAtMs = ignoredAtMs,
)
