/*
 * Removes or detaches rows whose contactId, networkId or nodeId no longer matches an id in
 * ContactEntity, NetworkEntity or NodeEntity, and trims four history tables by age. Each method
 * runs one SQL statement through the driver, then calls notifyQueries with the same integer key
 * and the one table it changed, so listeners on that table are told to re-read. The methods share
 * nothing but the driver and may run in any order. The exception is deleteOrphanMessages, which
 * removes more rows once the channel and contact cleanups have already run. Because the class is a
 * TransacterImpl, callers can group several calls in one transaction.
 */
package chat.ramble.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class OrphansQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A row whose contactId is NULL is kept, because NULL NOT IN a non-empty list is not true. If
   * ContactEntity is empty, NOT IN over the empty set is true, and every row is deleted, NULLs
   * included.
   */
  public fun deleteOrphanPresenceByContact() {
    driver.execute(1_846_483_395,
        """DELETE FROM ContactNetworkPresenceEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)""", 0)
    notifyQueries(1_846_483_395) { emit -> emit("ContactNetworkPresenceEntity") }
  }

  public fun deleteOrphanDeviceMetrics() {
    driver.execute(1_246_555_330,
        """DELETE FROM DeviceMetricsHistoryEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)""", 0)
    notifyQueries(1_246_555_330) { emit -> emit("DeviceMetricsHistoryEntity") }
  }

  public fun deleteOrphanEnvironmentMetrics() {
    driver.execute(1_289_688_347,
        """DELETE FROM EnvironmentMetricsHistoryEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)""", 0)
    notifyQueries(1_289_688_347) { emit -> emit("EnvironmentMetricsHistoryEntity") }
  }

  public fun deleteOrphanHopSamples() {
    driver.execute(939_295_851,
        """DELETE FROM HopSampleEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)""", 0)
    notifyQueries(939_295_851) { emit -> emit("HopSampleEntity") }
  }

  public fun deleteOrphanPathObservations() {
    driver.execute(-932_040_905,
        """DELETE FROM PathObservationEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)""", 0)
    notifyQueries(-932_040_905) { emit -> emit("PathObservationEntity") }
  }

  public fun deleteOrphanPositionHistory() {
    driver.execute(237_787_424,
        """DELETE FROM PositionHistoryEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)""", 0)
    notifyQueries(237_787_424) { emit -> emit("PositionHistoryEntity") }
  }

  public fun deleteOrphanSignalSamples() {
    driver.execute(1_402_436_470,
        """DELETE FROM SignalSampleEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)""", 0)
    notifyQueries(1_402_436_470) { emit -> emit("SignalSampleEntity") }
  }

  public fun deleteOrphanPacketDays() {
    driver.execute(1_959_928_298,
        """DELETE FROM PacketCountDailyEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)""", 0)
    notifyQueries(1_959_928_298) { emit -> emit("PacketCountDailyEntity") }
  }

  /**
   * Presence rows are checked by network here and by contact in deleteOrphanPresenceByContact, so
   * once both have run a row survives only if both of its parents exist.
   */
  public fun deleteOrphanPresenceByNetwork() {
    driver.execute(-1_556_525_103,
        """DELETE FROM ContactNetworkPresenceEntity WHERE networkId NOT IN (SELECT id FROM NetworkEntity)""", 0)
    notifyQueries(-1_556_525_103) { emit -> emit("ContactNetworkPresenceEntity") }
  }

  public fun deleteOrphanNeighborEdges() {
    driver.execute(-351_009_351,
        """DELETE FROM NeighborEdgeEntity WHERE networkId NOT IN (SELECT id FROM NetworkEntity)""", 0)
    notifyQueries(-351_009_351) { emit -> emit("NeighborEdgeEntity") }
  }

  public fun deleteOrphanNetworkChannels() {
    driver.execute(1_528_183_315,
        """DELETE FROM NetworkChannelEntity WHERE networkId NOT IN (SELECT id FROM NetworkEntity)""", 0)
    notifyQueries(1_528_183_315) { emit -> emit("NetworkChannelEntity") }
  }

  public fun deleteOrphanPacketCounts() {
    driver.execute(-2_015_368_681,
        """DELETE FROM PacketCountHourlyEntity WHERE networkId NOT IN (SELECT id FROM NetworkEntity)""", 0)
    notifyQueries(-2_015_368_681) { emit -> emit("PacketCountHourlyEntity") }
  }

  public fun deleteOrphanDeliveryOutcomes() {
    driver.execute(-1_086_617_568,
        """DELETE FROM DeliveryOutcomeHourlyEntity WHERE networkId NOT IN (SELECT id FROM NetworkEntity)""", 0)
    notifyQueries(-1_086_617_568) { emit -> emit("DeliveryOutcomeHourlyEntity") }
  }

  /**
   * OR means a sample is deleted when either its network or its node is missing. For example, a
   * row with a live network but a deleted node is still removed.
   */
  public fun deleteOrphanRadioQualitySamples() {
    driver.execute(195_557_978,
        """DELETE FROM RadioQualitySampleEntity
        |WHERE networkId NOT IN (SELECT id FROM NetworkEntity)
        |   OR nodeId NOT IN (SELECT id FROM NodeEntity)""".trimMargin(), 0)
    notifyQueries(195_557_978) { emit -> emit("RadioQualitySampleEntity") }
  }

  public fun deleteOrphanRelayByteFingerprints() {
    driver.execute(-2_001_667_043,
        """DELETE FROM RelayByteFingerprintEntity
        |WHERE networkId NOT IN (SELECT id FROM NetworkEntity)
        |   OR nodeId NOT IN (SELECT id FROM NodeEntity)""".trimMargin(), 0)
    notifyQueries(-2_001_667_043) { emit -> emit("RelayByteFingerprintEntity") }
  }

  public fun deleteOrphanRelaySignalSamples() {
    driver.execute(1_290_311_451,
        """DELETE FROM RelaySignalSampleEntity
        |WHERE networkId NOT IN (SELECT id FROM NetworkEntity)
        |   OR nodeId NOT IN (SELECT id FROM NodeEntity)""".trimMargin(), 0)
    notifyQueries(1_290_311_451) { emit -> emit("RelaySignalSampleEntity") }
  }

  /**
   * Detaches instead of deleting: the contact stays, and only its lastDmNetworkId becomes NULL.
   * The IS NOT NULL test keeps rows that are already NULL out of the update.
   */
  public fun clearOrphanContactDmNetwork() {
    driver.execute(-1_242_811_134,
        """UPDATE ContactEntity SET lastDmNetworkId = NULL
        |WHERE lastDmNetworkId IS NOT NULL AND lastDmNetworkId NOT IN (SELECT id FROM NetworkEntity)""".trimMargin(), 0)
    notifyQueries(-1_242_811_134) { emit -> emit("ContactEntity") }
  }

  /**
   * Nodes whose network is gone survive with networkId set to NULL, so later node-based cleanups
   * still find them in NodeEntity and keep their child rows.
   */
  public fun clearOrphanNodeNetwork() {
    driver.execute(-1_136_329_777,
        """UPDATE NodeEntity SET networkId = NULL
        |WHERE networkId IS NOT NULL AND networkId NOT IN (SELECT id FROM NetworkEntity)""".trimMargin(), 0)
    notifyQueries(-1_136_329_777) { emit -> emit("NodeEntity") }
  }

  public fun deleteOrphanActivity() {
    driver.execute(-1_184_815_430,
        """DELETE FROM ActivityEntity WHERE nodeId NOT IN (SELECT id FROM NodeEntity)""", 0)
    notifyQueries(-1_184_815_430) { emit -> emit("ActivityEntity") }
  }

  public fun deleteOrphanChannelAssignments() {
    driver.execute(-640_866_258,
        """DELETE FROM ChannelAssignmentEntity WHERE nodeId NOT IN (SELECT id FROM NodeEntity)""", 0)
    notifyQueries(-640_866_258) { emit -> emit("ChannelAssignmentEntity") }
  }

  /**
   * AND means a message is deleted only when all three links fail: the node is gone, the channel
   * is NULL or gone, and the DM contact is NULL or gone. Example: the node is deleted, channelId
   * is NULL and dmContactId names an existing contact, so the row is kept. The string starts with
   * a newline, which trimMargin drops along with the margin bars.
   */
  public fun deleteOrphanMessages() {
    driver.execute(9_057_527, """
        |DELETE FROM MessageEntity
        |WHERE nodeId NOT IN (SELECT id FROM NodeEntity)
        |  AND (channelId IS NULL OR channelId NOT IN (SELECT id FROM NetworkChannelEntity))
        |  AND (dmContactId IS NULL OR dmContactId NOT IN (SELECT id FROM ContactEntity))
        """.trimMargin(), 0)
    notifyQueries(9_057_527) { emit -> emit("MessageEntity") }
  }

  /**
   * Same pattern as clearOrphanContactDmNetwork, applied to the node reference; both methods
   * notify ContactEntity.
   */
  public fun clearOrphanContactDmNode() {
    driver.execute(2_058_281_902,
        """UPDATE ContactEntity SET lastDmNodeId = NULL
        |WHERE lastDmNodeId IS NOT NULL AND lastDmNodeId NOT IN (SELECT id FROM NodeEntity)""".trimMargin(), 0)
    notifyQueries(2_058_281_902) { emit -> emit("ContactEntity") }
  }

  /**
   * Keeps the presence row and nulls only lastNodeId when that node no longer exists.
   */
  public fun clearOrphanPresenceLastNode() {
    driver.execute(1_644_460_976,
        """UPDATE ContactNetworkPresenceEntity SET lastNodeId = NULL
        |WHERE lastNodeId IS NOT NULL AND lastNodeId NOT IN (SELECT id FROM NodeEntity)""".trimMargin(), 0)
    notifyQueries(1_644_460_976) { emit -> emit("ContactNetworkPresenceEntity") }
  }

  /**
   * The beacon row stays; only lastHeardNodeId is cleared.
   */
  public fun clearOrphanMeshBeaconNode() {
    driver.execute(-748_299_952,
        """UPDATE MeshBeaconEntity SET lastHeardNodeId = NULL
        |WHERE lastHeardNodeId IS NOT NULL AND lastHeardNodeId NOT IN (SELECT id FROM NodeEntity)""".trimMargin(), 0)
    notifyQueries(-748_299_952) { emit -> emit("MeshBeaconEntity") }
  }

  /**
   * The cutoff is bound to the single ? at index 0. The test is strict, so with cutoffMs 1000 a
   * row at 999 is deleted and a row at 1000 is kept. Unlike the orphan deletes, this ignores
   * contactId and covers every contact.
   */
  public fun trimAllDeviceMetricsByAge(cutoffMs: Long) {
    driver.execute(129_312_418, """DELETE FROM DeviceMetricsHistoryEntity WHERE timestampMs < ?""",
        1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(129_312_418) { emit -> emit("DeviceMetricsHistoryEntity") }
  }

  public fun trimAllEnvironmentMetricsByAge(cutoffMs: Long) {
    driver.execute(1_919_020_337,
        """DELETE FROM EnvironmentMetricsHistoryEntity WHERE timestampMs < ?""", 1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(1_919_020_337) { emit -> emit("EnvironmentMetricsHistoryEntity") }
  }

  /**
   * Ages rows by lastSeenMs, not timestampMs, so a position still being seen after the cutoff is
   * kept.
   */
  public fun trimAllPositionHistoryByAge(cutoffMs: Long) {
    driver.execute(1_783_557_636, """DELETE FROM PositionHistoryEntity WHERE lastSeenMs < ?""",
        1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(1_783_557_636) { emit -> emit("PositionHistoryEntity") }
  }

  public fun trimAllSignalSamplesByAge(cutoffMs: Long) {
    driver.execute(-1_074_026_386, """DELETE FROM SignalSampleEntity WHERE timestampMs < ?""", 1) {
          bindLong(0, cutoffMs)
        }
    notifyQueries(-1_074_026_386) { emit -> emit("SignalSampleEntity") }
  }
}
