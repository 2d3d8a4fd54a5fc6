/*
 * Empties every application table inside one database transaction, so a failure partway through
 * rolls back and leaves the data as it was.
 */
package chat.ramble.persistence

import chat.ramble.db.RambleDatabase
import chat.ramble.domain.repository.AppResetRepository

internal class SqlDelightAppResetRepository(
    private val db: RambleDatabase,
) : AppResetRepository {
    /**
     * Messages, delivery events and per-entity history tables are cleared before channels,
     * contacts, nodes and networks, and identities and app state go last. Keep new tables inside
     * this block so a reset stays atomic.
     */
    override suspend fun wipeAllData() = db.transaction {
        db.messageQueries.deleteAll()
        db.deliveryEventQueries.deleteAll()
        db.aprsRawPacketQueries.deleteAll()
        db.aprsDigipeaterQueries.deleteAll()
        db.waypointQueries.deleteAll()
        db.activityQueries.deleteAll()
        db.networkChannelQueries.deleteAll()
        db.channelNodeSeenQueries.deleteAll()
        db.channelAssignmentQueries.deleteAll()
        db.channelQueries.deleteAll()
        db.contactQueries.deleteAll()
        db.contactNetworkPresenceQueries.deleteAll()
        db.contactLinkQueries.deleteAll()
        db.contactPinQueries.deleteAll()
        db.neighborEdgeQueries.deleteAll()
        db.relayByteFingerprintQueries.deleteAll()
        db.relaySignalHistoryQueries.deleteAll()
        db.signalSampleHistoryQueries.deleteAll()
        db.hopSampleHistoryQueries.deleteAll()
        db.pathObservationHistoryQueries.deleteAll()
        db.positionHistoryQueries.deleteAll()
        db.deviceMetricsHistoryQueries.deleteAll()
        db.environmentMetricsHistoryQueries.deleteAll()
        db.radioQualityHistoryQueries.deleteAll()
        db.packetCountHourlyQueries.deleteAll()
        db.deliveryOutcomeHourlyQueries.deleteAll()
        db.packetCountDailyQueries.deleteAll()
        db.nodeQueries.deleteAll()
        db.multiNodeDeviceQueries.deleteAll()
        db.networkQueries.deleteAll()
        db.meshCoreRegionQueries.deleteAll()
        db.meshBeaconQueries.deleteAll()
        db.identityQueries.deleteAll()
        db.aprsStationQueries.deleteAll()
        // Clearing appState also removes every key stored through SqlDelightAppStateRepository, so
        // observers of those keys see null or an empty map afterwards.
        db.appStateQueries.deleteAll()
    }
}
