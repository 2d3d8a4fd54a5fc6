/*
 * Gathers all of the generated query classes behind one RambleDatabase object, and carries the
 * schema description used to create or upgrade the database. The single SqlDriver given to the
 * constructor goes both to the TransacterImpl base, which runs transactions, and to every query
 * object. Statements on different tables therefore share one driver and can be grouped inside one
 * transaction block. The nested Schema object reports version 105 and forwards creation and
 * migration to helper functions. It wraps their results in QueryResult.Value, the synchronous
 * result type this SqlSchema declares.
 */
package chat.ramble.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import chat.ramble.db.ActivityQueries
import chat.ramble.db.AppStateQueries
import chat.ramble.db.AprsDigipeaterQueries
import chat.ramble.db.AprsRawPacketQueries
import chat.ramble.db.AprsStationQueries
import chat.ramble.db.ChannelAssignmentQueries
import chat.ramble.db.ChannelNodeSeenQueries
import chat.ramble.db.ChannelQueries
import chat.ramble.db.ContactLinkQueries
import chat.ramble.db.ContactNetworkPresenceQueries
import chat.ramble.db.ContactPinQueries
import chat.ramble.db.ContactQueries
import chat.ramble.db.DeliveryEventQueries
import chat.ramble.db.DeliveryOutcomeHourlyQueries
import chat.ramble.db.DeviceMetricsHistoryQueries
import chat.ramble.db.EnvironmentMetricsHistoryQueries
import chat.ramble.db.HopSampleHistoryQueries
import chat.ramble.db.IdentityQueries
import chat.ramble.db.MeshBeaconQueries
import chat.ramble.db.MeshCoreRegionQueries
import chat.ramble.db.MessageQueries
import chat.ramble.db.MultiNodeDeviceQueries
import chat.ramble.db.NeighborEdgeQueries
import chat.ramble.db.NetworkChannelQueries
import chat.ramble.db.NetworkQueries
import chat.ramble.db.NodeQueries
import chat.ramble.db.OrphansQueries
import chat.ramble.db.PacketCountDailyQueries
import chat.ramble.db.PacketCountHourlyQueries
import chat.ramble.db.PathObservationHistoryQueries
import chat.ramble.db.PositionHistoryQueries
import chat.ramble.db.RadioQualityHistoryQueries
import chat.ramble.db.RambleDatabase
import chat.ramble.db.RelayByteFingerprintQueries
import chat.ramble.db.RelaySignalHistoryQueries
import chat.ramble.db.SignalSampleHistoryQueries
import chat.ramble.db.WaypointQueries

/**
 * Internal visibility keeps the concrete type inside its module, so elsewhere it can be used only
 * as a RambleDatabase. The constructor parameter is not a property, so after construction the
 * driver lives on only in the base class and the query objects.
 */
internal class RambleDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), RambleDatabase {
  /**
   * Every query object below is created eagerly when the database is built, each with the same
   * driver. Construction cost grows with the number of tables, and all of them issue statements
   * through that one driver.
   */
  public override val activityQueries: ActivityQueries = ActivityQueries(driver)

  public override val appStateQueries: AppStateQueries = AppStateQueries(driver)

  public override val aprsDigipeaterQueries: AprsDigipeaterQueries = AprsDigipeaterQueries(driver)

  public override val aprsRawPacketQueries: AprsRawPacketQueries = AprsRawPacketQueries(driver)

  public override val aprsStationQueries: AprsStationQueries = AprsStationQueries(driver)

  public override val channelQueries: ChannelQueries = ChannelQueries(driver)

  public override val channelAssignmentQueries: ChannelAssignmentQueries =
      ChannelAssignmentQueries(driver)

  public override val channelNodeSeenQueries: ChannelNodeSeenQueries = ChannelNodeSeenQueries(driver)

  public override val contactQueries: ContactQueries = ContactQueries(driver)

  public override val contactLinkQueries: ContactLinkQueries = ContactLinkQueries(driver)

  public override val contactNetworkPresenceQueries: ContactNetworkPresenceQueries =
      ContactNetworkPresenceQueries(driver)

  public override val contactPinQueries: ContactPinQueries = ContactPinQueries(driver)

  public override val deliveryEventQueries: DeliveryEventQueries = DeliveryEventQueries(driver)

  public override val deliveryOutcomeHourlyQueries: DeliveryOutcomeHourlyQueries =
      DeliveryOutcomeHourlyQueries(driver)

  public override val deviceMetricsHistoryQueries: DeviceMetricsHistoryQueries =
      DeviceMetricsHistoryQueries(driver)

  public override val environmentMetricsHistoryQueries: EnvironmentMetricsHistoryQueries =
      EnvironmentMetricsHistoryQueries(driver)

  public override val hopSampleHistoryQueries: HopSampleHistoryQueries =
      HopSampleHistoryQueries(driver)

  public override val identityQueries: IdentityQueries = IdentityQueries(driver)

  public override val meshBeaconQueries: MeshBeaconQueries = MeshBeaconQueries(driver)

  public override val meshCoreRegionQueries: MeshCoreRegionQueries = MeshCoreRegionQueries(driver)

  public override val messageQueries: MessageQueries = MessageQueries(driver)

  public override val multiNodeDeviceQueries: MultiNodeDeviceQueries =
      MultiNodeDeviceQueries(driver)

  public override val neighborEdgeQueries: NeighborEdgeQueries = NeighborEdgeQueries(driver)

  public override val networkQueries: NetworkQueries = NetworkQueries(driver)

  public override val networkChannelQueries: NetworkChannelQueries = NetworkChannelQueries(driver)

  public override val nodeQueries: NodeQueries = NodeQueries(driver)

  public override val orphansQueries: OrphansQueries = OrphansQueries(driver)

  public override val packetCountDailyQueries: PacketCountDailyQueries =
      PacketCountDailyQueries(driver)

  public override val packetCountHourlyQueries: PacketCountHourlyQueries =
      PacketCountHourlyQueries(driver)

  public override val pathObservationHistoryQueries: PathObservationHistoryQueries =
      PathObservationHistoryQueries(driver)

  public override val positionHistoryQueries: PositionHistoryQueries =
      PositionHistoryQueries(driver)

  public override val radioQualityHistoryQueries: RadioQualityHistoryQueries =
      RadioQualityHistoryQueries(driver)

  public override val relayByteFingerprintQueries: RelayByteFingerprintQueries =
      RelayByteFingerprintQueries(driver)

  public override val relaySignalHistoryQueries: RelaySignalHistoryQueries =
      RelaySignalHistoryQueries(driver)

  public override val signalSampleHistoryQueries: SignalSampleHistoryQueries =
      SignalSampleHistoryQueries(driver)

  /**
   * The query properties are vals, so each query object stays the same instance for the life of
   * this database object.
   */
  public override val waypointQueries: WaypointQueries = WaypointQueries(driver)

  /**
   * A nested object rather than an instance member, so a database can be created or migrated with
   * only a driver, before any RambleDatabaseImpl exists.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Target version of the schema. A database stored at an older version, say 100, is brought up
    // by calling migrate with oldVersion 100 and newVersion 105. This number has to rise whenever
    // a migration step is added.
    public override val version: Long
      get() = 105

    // Boxes the unboxed result of the schema helper into a QueryResult.Value.
    @Suppress("UNCHECKED_CAST")
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> =
        QueryResult.Value(create_0iQ1_z0(driver)) as QueryResult.Value<Unit>

    // Passes the version range and any AfterVersion callbacks straight through to migrate_zeHU3Mk,
    // spreading the vararg so each callback arrives as a separate argument, then boxes the result
    // the same way create does. The cast is unchecked because the generic type is only asserted,
    // not tested, at run time.
    @Suppress("UNCHECKED_CAST")
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Value(migrate_zeHU3Mk(driver, oldVersion, newVersion,
        *callbacks)) as QueryResult.Value<Unit>
  }
}
