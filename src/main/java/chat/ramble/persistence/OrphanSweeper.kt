/*
 * Removes or detaches rows whose parent contact, network, channel or node is gone, and trims
 * history tables by age. deleteContactChildren works from a known contact id and deletes that
 * contact's rows directly. The two sweeps instead find rows by their missing parent, so they also
 * catch leftovers from earlier deletes. Only the age trim groups its statements in its own
 * transaction.
 */
package chat.ramble.persistence

import chat.ramble.db.RambleDatabase
import chat.ramble.util.currentTimeMs

/**
 * Central orphan-row cleanup.
 *
 * Except for [trimHistoryByAge], the deletions run without a transaction of their own;
 * callers wrap any group that must be atomic in `db.transaction { … }`.
 */
object OrphanSweeper {

    /**
     * Per-contact-id child-table cleanup: deletes the contact's rows in the child tables
     * and unlinks it from its contact links.
     */
    fun deleteContactChildren(db: RambleDatabase, contactId: String) {
        // Each delete is keyed only on the contact id, so it removes nothing for an id with no
        // rows.
        db.contactNetworkPresenceQueries.deleteForContact(contactId)
        db.deviceMetricsHistoryQueries.deleteForContact(contactId)
        db.environmentMetricsHistoryQueries.deleteForContact(contactId)
        db.hopSampleHistoryQueries.deleteForContact(contactId)
        db.pathObservationHistoryQueries.deleteForContact(contactId)
        db.positionHistoryQueries.deleteForContact(contactId)
        db.channelNodeSeenQueries.deleteForContact(contactId)
        db.signalSampleHistoryQueries.deleteForContact(contactId)
        db.packetCountDailyQueries.deleteForContact(contactId)
        // Unlinking runs last, after all the child tables have been cleared.
        ContactLinkWrites.unlinkInTxn(db, contactId)
    }

    /**
     * Sweep contact-dependent rows whose contact no longer exists.
     */
    fun sweepContactOrphans(db: RambleDatabase) {
        db.orphansQueries.deleteOrphanPresenceByContact()
        db.orphansQueries.deleteOrphanDeviceMetrics()
        db.orphansQueries.deleteOrphanEnvironmentMetrics()
        db.orphansQueries.deleteOrphanHopSamples()
        db.orphansQueries.deleteOrphanPathObservations()
        db.orphansQueries.deleteOrphanPositionHistory()
        db.channelNodeSeenQueries.deleteOrphans()
        db.orphansQueries.deleteOrphanSignalSamples()
        db.orphansQueries.deleteOrphanPacketDays()
        // contact_link rows whose contact is gone, then groups left with a single member.
        db.contactLinkQueries.deleteOrphans()
        // This must follow deleteOrphans. Removing a dead contact's link can leave a group with
        // one member, and reversing the order would leave such groups behind until the next sweep.
        db.contactLinkQueries.deleteSingletonGroups()
    }

    /**
     * Sweep rows that reference a network, channel or node that no longer exists:
     * dependent rows are deleted, dangling references are cleared.
     */
    fun sweepNetworkAndNodeOrphans(db: RambleDatabase) {
        // Each step deletes or clears rows based on what is missing at that moment.
        db.orphansQueries.deleteOrphanPresenceByNetwork()
        db.orphansQueries.deleteOrphanNeighborEdges()
        db.orphansQueries.deleteOrphanNetworkChannels()
        // This runs after network channels are deleted, so seen rows of channels removed just
        // above are caught in the same pass.
        db.channelNodeSeenQueries.deleteForMissingChannels()
        db.waypointQueries.deleteForMissingNetworks()
        db.orphansQueries.deleteOrphanRadioQualitySamples()
        db.orphansQueries.deleteOrphanPacketCounts()
        db.orphansQueries.deleteOrphanDeliveryOutcomes()
        db.orphansQueries.deleteOrphanRelayByteFingerprints()
        db.orphansQueries.deleteOrphanRelaySignalSamples()
        // Clearing steps keep the row and only drop its dangling network or node reference.
        db.orphansQueries.clearOrphanContactDmNetwork()
        db.orphansQueries.clearOrphanNodeNetwork()
        db.orphansQueries.deleteOrphanActivity()
        db.orphansQueries.deleteOrphanChannelAssignments()
        db.orphansQueries.deleteOrphanMessages()
        db.deliveryEventQueries.deleteOrphans()
        db.orphansQueries.clearOrphanContactDmNode()
        db.orphansQueries.clearOrphanPresenceLastNode()
        db.orphansQueries.clearOrphanMeshBeaconNode()
    }

    /**
     * Age-based retention pass for the history tables, run in a single transaction.
     */
    fun trimHistoryByAge(db: RambleDatabase, nowMs: Long = currentTimeMs()) {
        // 30-day retention window for per-contact telemetry history.
        val cutoff = nowMs - 30L * 24 * 60 * 60 * 1_000
        // nowMs can be passed in so both cutoffs are computed from one fixed time. With nowMs =
        // 3,000,000,000, the 30-day cutoff is 3,000,000,000 − 2,592,000,000 = 408,000,000.
        val orphans = db.orphansQueries
        // All trims commit together or not at all.
        db.transaction {
            // The same cutoff applies to all four per-contact history tables.
            orphans.trimAllDeviceMetricsByAge(cutoff)
            orphans.trimAllEnvironmentMetricsByAge(cutoff)
            orphans.trimAllPositionHistoryByAge(cutoff)
            orphans.trimAllSignalSamplesByAge(cutoff)
            // 7-day window for waypoints.
            db.waypointQueries.trimByAge(nowMs - WAYPOINT_RETENTION_MS)
            // Also drop delivery_event rows whose parent is gone.
            db.deliveryEventQueries.deleteOrphans()
        }
    }

    /** 7 days. */
    private const val WAYPOINT_RETENTION_MS = 7L * 24 * 60 * 60 * 1_000
}
