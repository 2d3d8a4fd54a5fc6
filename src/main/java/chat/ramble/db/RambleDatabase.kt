/*
 * Declares the database entry point: one interface exposing a query object per table group, all
 * sharing the Transacter so calls can join one transaction. The companion object supplies the
 * schema and a factory, both delegating to the generated extension functions imported from the
 * shared package. Callers build the database by invoking the companion with a SqlDriver, then
 * reach table-specific operations such as radioQualityHistoryQueries through the properties.
 */
package chat.ramble.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import chat.ramble.db.shared.getSchema
import chat.ramble.db.shared.newInstance

interface RambleDatabase : Transacter {
  val activityQueries: ActivityQueries

  val appStateQueries: AppStateQueries

  val aprsDigipeaterQueries: AprsDigipeaterQueries

  val aprsRawPacketQueries: AprsRawPacketQueries

  val aprsStationQueries: AprsStationQueries

  val channelAssignmentQueries: ChannelAssignmentQueries

  val channelNodeSeenQueries: ChannelNodeSeenQueries

  val channelQueries: ChannelQueries

  val contactLinkQueries: ContactLinkQueries

  val contactNetworkPresenceQueries: ContactNetworkPresenceQueries

  val contactPinQueries: ContactPinQueries

  val contactQueries: ContactQueries

  val deliveryEventQueries: DeliveryEventQueries

  val deliveryOutcomeHourlyQueries: DeliveryOutcomeHourlyQueries

  val deviceMetricsHistoryQueries: DeviceMetricsHistoryQueries

  val environmentMetricsHistoryQueries: EnvironmentMetricsHistoryQueries

  val hopSampleHistoryQueries: HopSampleHistoryQueries

  val identityQueries: IdentityQueries

  val meshBeaconQueries: MeshBeaconQueries

  val meshCoreRegionQueries: MeshCoreRegionQueries

  val messageQueries: MessageQueries

  val multiNodeDeviceQueries: MultiNodeDeviceQueries

  val neighborEdgeQueries: NeighborEdgeQueries

  val networkChannelQueries: NetworkChannelQueries

  val networkQueries: NetworkQueries

  val nodeQueries: NodeQueries

  val orphansQueries: OrphansQueries

  val packetCountDailyQueries: PacketCountDailyQueries

  val packetCountHourlyQueries: PacketCountHourlyQueries

  val pathObservationHistoryQueries: PathObservationHistoryQueries

  val positionHistoryQueries: PositionHistoryQueries

  val radioQualityHistoryQueries: RadioQualityHistoryQueries

  val relayByteFingerprintQueries: RelayByteFingerprintQueries

  val relaySignalHistoryQueries: RelaySignalHistoryQueries

  val signalSampleHistoryQueries: SignalSampleHistoryQueries

  val waypointQueries: WaypointQueries

  companion object {
    /**
     * This is a getter rather than a stored value, so each read asks the generated extension for
     * the schema; the schema is needed to create or migrate the driver's database before queries
     * run.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = RambleDatabase::class.getSchema()

    /**
     * The operator invoke lets callers write RambleDatabase(driver); the driver passed here is the
     * one every query object uses.
     */
    public operator fun invoke(driver: SqlDriver): RambleDatabase = RambleDatabase::class.newInstance(driver)
  }
}
