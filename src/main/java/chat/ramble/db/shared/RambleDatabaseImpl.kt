/*
 * Gathers all of the generated query classes behind one RambleDatabase object, and carries the
 * schema description used to create or upgrade the database. The single SqlDriver given to the
 * constructor goes both to the TransacterImpl base, which runs transactions, and to every query
 * object. Statements on different tables therefore share one driver and can be grouped inside one
 * transaction block. The nested Schema object reports version 109, builds a new database in one
 * pass and upgrades an old one step by step, returning QueryResult.Value, the synchronous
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

import kotlin.Unit
import kotlin.reflect.KClass

/*
 * Extension members on the RambleDatabase class object hand out the schema of RambleDatabaseImpl
 * and build a RambleDatabaseImpl over whatever SqlDriver the caller supplies.
 */
fun KClass<RambleDatabase>.getSchema(): SqlSchema<QueryResult.Value<Unit>> =
    RambleDatabaseImpl.Schema

fun KClass<RambleDatabase>.newInstance(driver: SqlDriver): RambleDatabase =
    RambleDatabaseImpl(driver)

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
    // by calling migrate with oldVersion 100 and newVersion 109. This number has to rise whenever
    // a migration step is added.
    public override val version: Long
      get() = 109

    /**
     * Runs each statement in turn on the given driver and opens no transaction of its own. If one
     * statement throws, the exception propagates, and the tables and indexes already made stay
     * unless the caller wraps the call in a transaction. Running it on a database that already
     * holds these tables fails at the first CREATE, because no statement uses IF NOT EXISTS.
     */
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // A null identifier means the driver does not cache this statement, which suits SQL that
      // runs once. The 0 says there are no parameters to bind. trimMargin removes everything up to
      // and including each leading '|' and drops the blank first and last lines, so the line "|
      // id TEXT NOT NULL PRIMARY KEY," reaches SQLite as "    id TEXT NOT NULL PRIMARY KEY,".
      // Deleting a NodeEntity row cascades to its activity rows. channelId and fromContactId have
      // no foreign key, so they are kept as plain values.
      driver.execute(null, """
          |CREATE TABLE ActivityEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    nodeId TEXT NOT NULL,
          |    channelId TEXT,
          |    fromContactId TEXT,
          |    packetType TEXT NOT NULL,
          |    timestampMs INTEGER NOT NULL,
          |    routeData TEXT,
          |    routeBackData TEXT,
          |    hopStart INTEGER,
          |    hopLimit INTEGER,
          |    rxSnr REAL,
          |    targetSnr REAL,
          |    roundTripMs INTEGER,
          |    relayNodeId TEXT,
          |    payloadJson TEXT,
          |    relaysJson TEXT,
          |    isOutgoing INTEGER NOT NULL DEFAULT 0,
          |    isDirectedToUser INTEGER NOT NULL DEFAULT 0,
          |    routeBackPathsJson TEXT,
          |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // A plain string key-value store. The text primary key allows one value per key, so writing
      // an existing key must update or replace that row rather than add a second one.
      driver.execute(null, """
          |CREATE TABLE AppStateEntity (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // One row per callSsid. Both counters default to 0, so an insert only needs callSsid and
      // lastSeenMs, and later writes can raise either count from there.
      driver.execute(null, """
          |CREATE TABLE AprsDigipeaterEntity (
          |    callSsid TEXT NOT NULL PRIMARY KEY,
          |    wide1Count INTEGER NOT NULL DEFAULT 0,
          |    wide2Count INTEGER NOT NULL DEFAULT 0,
          |    lastSeenMs INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // One tnc2 string per messageId, kept as text. messageId carries no foreign key, so these
      // rows are not tied to MessageEntity by the database, and deleting a message leaves its row
      // here.
      driver.execute(null, """
          |CREATE TABLE AprsRawPacketEntity (
          |    messageId TEXT NOT NULL PRIMARY KEY,
          |    tnc2 TEXT NOT NULL,
          |    timestampMs INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // identityId is both the primary key and a cascading reference, so each identity has at most
      // one station, and deleting the identity deletes its station. The unique index
      // idx_aprs_station_ssid, created further down, enforces the SSID rule stated in the
      // comments: an insert that repeats an ssid fails with a constraint error.
      driver.execute(null, """
          |CREATE TABLE AprsStationEntity (
          |    identityId TEXT NOT NULL PRIMARY KEY REFERENCES IdentityEntity(id) ON DELETE CASCADE,
          |    -- 0..15. Unique: two identities with one SSID would be one station on air.
          |    ssid INTEGER NOT NULL,
          |    -- Two characters, table then code (AprsSymbol.toString()).
          |    symbol TEXT NOT NULL,
          |    -- OFF / PHONE / FIXED. OFF by default: nothing is beaconed until the
          |    -- user chooses a source and an interval (VALUES: minimize airtime).
          |    beaconMode TEXT NOT NULL DEFAULT 'OFF',
          |    fixedLatE7 INTEGER,
          |    fixedLonE7 INTEGER,
          |    -- Position ambiguity 0..4; 2 is about 1.9 km (VALUES: preserve privacy).
          |    ambiguity INTEGER NOT NULL DEFAULT 2,
          |    -- NULL until the user picks one; a mode other than OFF needs it.
          |    beaconIntervalS INTEGER,
          |    statusText TEXT NOT NULL DEFAULT '',
          |    tocall TEXT NOT NULL DEFAULT 'APZRMB',
          |    -- 1 = append NOGATE to every path, asking igates to keep it off the internet.
          |    noGate INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // psk is a nullable BLOB. The unique index idx_channel_identity on (protocol, name, psk)
      // therefore treats two rows with the same protocol and name but a NULL psk as distinct,
      // because SQLite never counts NULLs as equal in a unique index. Two rows with equal non-null
      // keys do collide.
      driver.execute(null, """
          |CREATE TABLE ChannelEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    protocol TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    psk BLOB,
          |    createdMs INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Maps a node's slot to a channel. The unique index on (nodeId, slotIndex) allows one
      // assignment per slot, so moving a slot to another channel must update the row. Deleting the
      // node cascades here. The channelId reference has no ON DELETE action, so with foreign keys
      // enforced, deleting a ChannelEntity that is still assigned fails rather than clearing the
      // slot.
      driver.execute(null, """
          |CREATE TABLE ChannelAssignmentEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    nodeId TEXT NOT NULL,
          |    channelId TEXT NOT NULL,
          |    slotIndex INTEGER NOT NULL,
          |    -- The literal channel name the device reported for this slot in the
          |    -- last ChannelReceived. Distinct from the joined ChannelEntity.name,
          |    -- which carries a UI-friendly resolved label. Empty here on a slot
          |    -- whose PSK matches the associated Network's publicChannelPsk is the
          |    -- "device public channel is anonymous" drift signal — the apply-
          |    -- network rewrite never landed (or hasn't yet) and the user should
          |    -- be prompted to re-apply.
          |    deviceReportedName TEXT NOT NULL DEFAULT '',
          |    -- 1 when the node keeps the channel's messages while the app is away: a
          |    -- stock node's slot, or a hash on a multi-node's watch list. 0 is live
          |    -- only: a multi-node channel the app reads only while connected. The
          |    -- protocol's upserts keep it; Manage Node sets it.
          |    cached INTEGER NOT NULL DEFAULT 1,
          |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE,
          |    FOREIGN KEY (channelId) REFERENCES ChannelEntity(id)
          |)
          """.trimMargin(), 0)
      // The composite key keeps one row per (channelKey, contactId) pair, so a repeat sighting
      // overwrites lastSeenMs rather than adding a row. channelKey has no foreign key.
      // idx_channel_node_seen_contact exists because the primary key leads with channelKey and
      // cannot serve lookups by contact alone.
      driver.execute(null, """
          |CREATE TABLE ChannelNodeSeenEntity (
          |    channelKey TEXT NOT NULL,
          |    contactId TEXT NOT NULL,
          |    lastSeenMs INTEGER NOT NULL,
          |    PRIMARY KEY (channelKey, contactId)
          |)
          """.trimMargin(), 0)
      // SQLite has no boolean type, so isMessagable, isFavorite, isBlocked, signsPackets and
      // isMuted are INTEGER 0/1 with defaults. A bare insert therefore yields a messageable,
      // unfavourited, unblocked, unmuted contact with role 'UNKNOWN' and both seen times at 0.
      // hexUserId defaults to '' rather than NULL, and publicKey may be NULL. The indexes
      // idx_contact_pubkey and idx_contact_hex serve lookups by either value.
      driver.execute(null, """
          |CREATE TABLE ContactEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    publicKey BLOB,
          |    hexUserId TEXT NOT NULL DEFAULT '',
          |    shortName TEXT,
          |    longName TEXT,
          |    hardwareModel TEXT,
          |    role TEXT NOT NULL DEFAULT 'UNKNOWN',
          |    protocol TEXT NOT NULL,
          |    isMessagable INTEGER NOT NULL DEFAULT 1,
          |    positionLat REAL,
          |    positionLon REAL,
          |    positionUpdatedMs INTEGER,
          |    isFavorite INTEGER NOT NULL DEFAULT 0,
          |    isBlocked INTEGER NOT NULL DEFAULT 0,
          |    firstSeenMs INTEGER NOT NULL DEFAULT 0,
          |    lastSeenMs INTEGER NOT NULL DEFAULT 0,
          |    -- Last (network, node) the user successfully sent a DM through to this
          |    -- contact. The chat send flow consults these before falling back to the
          |    -- per-network presence rows for a route candidate. Null until the user
          |    -- has DM'd this contact at least once.
          |    lastDmNetworkId TEXT REFERENCES NetworkEntity(id) ON DELETE SET NULL,
          |    lastDmNodeId TEXT REFERENCES NodeEntity(id) ON DELETE SET NULL,
          |    -- True once this node has been observed signing packets via XEdDSA
          |    -- (Meshtastic 2.8+). Sticky: the upsert only ever ORs it to 1.
          |    signsPackets INTEGER NOT NULL DEFAULT 0,
          |    -- Free-text status line the node broadcasts on NODE_STATUS_APP
          |    -- (Meshtastic 2.8+), and the local time the app last heard one. The
          |    -- protocol carries no "set at" time, so the stamp is a reception time.
          |    -- Null until the contact broadcasts a status, and null again when the
          |    -- operator clears it.
          |    statusMessage TEXT,
          |    statusMessageUpdatedMs INTEGER,
          |    -- Short name a Meshtastic sender tucked invisibly into a channel message
          |    -- (MeshtasticSenderHint). Labels the avatar until NodeInfo supplies the
          |    -- real shortName; never shown as the name.
          |    shortNameHint TEXT,
          |    -- APRS only: the latest map symbol the station sent, two characters
          |    -- (table, code). The avatar draws it as an icon in place of a short
          |    -- name. See 87.sqm.
          |    aprsSymbol TEXT,
          |    -- APRS only: the free-text comment and raw PHG extension from the
          |    -- station's latest position report that carried them. See 90.sqm.
          |    aprsComment TEXT,
          |    aprsPhg TEXT,
          |    -- The user muted this contact (95.sqm): its messages fold into the chat's
          |    -- activity groups, arrive read, and never notify. App-side only, unlike
          |    -- isBlocked, which also has a Meshtastic radio ignore the node.
          |    isMuted INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // contactId is the primary key, so a contact sits in at most one group, and linking it again
      // must replace its row. idx_contact_link_group, created below, lists the members of a group.
      // Neither column has a foreign key.
      driver.execute(null, """
          |CREATE TABLE ContactLinkEntity (
          |    contactId TEXT NOT NULL PRIMARY KEY,
          |    groupId TEXT NOT NULL,
          |    linkedMs INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // One row per contact per network, enforced by the composite key. Deleting the contact or
      // the network removes the row, while deleting the node named in lastNodeId only clears that
      // column. The recent* and path text columns default to '' rather than NULL, so readers meet
      // an empty string before any sample arrives. The packet counters start at 0.
      driver.execute(null, """
          |CREATE TABLE ContactNetworkPresenceEntity (
          |    contactId TEXT NOT NULL,
          |    networkId TEXT NOT NULL,
          |    lastNodeId TEXT,
          |    lastSeenMs INTEGER NOT NULL,
          |    hops INTEGER,
          |    recentHops TEXT NOT NULL DEFAULT '',
          |    recentSnr TEXT NOT NULL DEFAULT '',
          |    recentChannelUtilization TEXT NOT NULL DEFAULT '',
          |    outboundPath TEXT NOT NULL DEFAULT '',
          |    outboundPathHashMode INTEGER NOT NULL DEFAULT 0,
          |    inboundPath TEXT NOT NULL DEFAULT '',
          |    inboundPathUpdatedMs INTEGER,
          |    directPacketCount INTEGER NOT NULL DEFAULT 0,
          |    indirectPacketCount INTEGER NOT NULL DEFAULT 0,
          |    -- EWMA of the RX RSSI of directly-heard packets from this contact on this
          |    -- network (its physical link to us). A relayed copy handed to us by this
          |    -- contact as the last hop should arrive at a similar RSSI, so relay-byte
          |    -- resolution prefers the colliding candidate whose direct RSSI is closest
          |    -- to the observed copy's RSSI. Null until a direct RSSI sample is seen.
          |    directRssiEwma REAL,
          |    -- When a flood path, trace return leg, or discovery last showed this
          |    -- contact one RF hop from us (adjacent to our node in the path). A relayer
          |    -- is a 1-hop neighbour by definition, so a confirmed neighbour is a strong
          |    -- relay-byte candidate even before we receive a direct packet from it.
          |    -- A timestamp rather than a flag so the claim can decay: nodes relocate,
          |    -- and a confirmation that stopped renewing is evidence of exactly that.
          |    neighborConfirmedMs INTEGER,
          |    PRIMARY KEY (contactId, networkId),
          |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE,
          |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,
          |    FOREIGN KEY (lastNodeId) REFERENCES NodeEntity(id) ON DELETE SET NULL
          |)
          """.trimMargin(), 0)
      // The key allows one pin per (contactId, conversationKey). hiddenAtMs is nullable, so a row
      // can exist whether or not that column has been set. No foreign keys: a pin outlives
      // deletion of its contact unless it is removed separately.
      driver.execute(null, """
          |CREATE TABLE ContactPinEntity (
          |    contactId TEXT NOT NULL,
          |    conversationKey TEXT NOT NULL,
          |    pinType TEXT NOT NULL,
          |    hiddenAtMs INTEGER,
          |    PRIMARY KEY (contactId, conversationKey)
          |)
          """.trimMargin(), 0)
      // messageId carries no foreign key. Events are tied to messages by value and found through
      // idx_delivery_event_message. fromContactId and errorCode are nullable, so a kind that needs
      // neither can leave them NULL.
      driver.execute(null, """
          |CREATE TABLE DeliveryEventEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    messageId TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    timestampMs INTEGER NOT NULL,
          |    fromContactId TEXT,
          |    errorCode INTEGER
          |)
          """.trimMargin(), 0)
      // The key (networkId, bucketStartMs) allows exactly one row per network and bucket, so every
      // outcome counted into a bucket lands in the same row's counters, all of which start at 0.
      // networkId has no foreign key, so these totals stay after the network is deleted.
      driver.execute(null, """
          |CREATE TABLE DeliveryOutcomeHourlyEntity (
          |    networkId TEXT NOT NULL,
          |    bucketStartMs INTEGER NOT NULL,
          |    firstTry INTEGER NOT NULL DEFAULT 0,
          |    retried INTEGER NOT NULL DEFAULT 0,
          |    unknownTries INTEGER NOT NULL DEFAULT 0,
          |    failed INTEGER NOT NULL DEFAULT 0,
          |    dmSent INTEGER NOT NULL DEFAULT 0,
          |    dmAcked INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (networkId, bucketStartMs)
          |)
          """.trimMargin(), 0)
      // Every metric is nullable, so a sample can carry any subset of battery, voltage,
      // utilization and SNR. Rows cascade away with their contact. idx_dev_hist_contact serves
      // per-contact queries in time order.
      driver.execute(null, """
          |CREATE TABLE DeviceMetricsHistoryEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    contactId TEXT NOT NULL,
          |    timestampMs INTEGER NOT NULL,
          |    batteryLevel INTEGER,
          |    voltage REAL,
          |    channelUtilization REAL,
          |    rxSnr REAL,
          |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Every reading column is nullable, so one row can hold whatever subset a report carried.
      // Rows cascade away with their contact. channelId has no foreign key and is indexed
      // separately by idx_env_hist_channel for per-conversation charts.
      driver.execute(null, """
          |CREATE TABLE EnvironmentMetricsHistoryEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    contactId TEXT NOT NULL,
          |    -- The conversation this reading arrived on ("nc:{networkId}:{channelId}"),
          |    -- for channels flagged as environmental telemetry. Same key space as
          |    -- MessageEntity.channelId, so both merge rewrites carry it — see 66.sqm.
          |    -- Nullable: MeshCore decodes no telemetry, and a Meshtastic reading heard
          |    -- before the node's Network association exists has no key yet.
          |    channelId TEXT,
          |    timestampMs INTEGER NOT NULL,
          |    temperature REAL,
          |    relativeHumidity REAL,
          |    barometricPressure REAL,
          |    iaq INTEGER,
          |    rxSnr REAL,
          |    -- APRS weather fields Meshtastic telemetry does not carry (87.sqm).
          |    -- Metric: m/s, degrees, mm.
          |    windSpeed REAL,
          |    windGust REAL,
          |    windDirection INTEGER,
          |    rain1h REAL,
          |    rain24h REAL,
          |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // hops is required, while networkId and nodeId are nullable and have no foreign keys. A
      // sample therefore survives deletion of the node or network it names, and is removed only
      // when its contact is deleted.
      driver.execute(null, """
          |CREATE TABLE HopSampleEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    contactId TEXT NOT NULL,
          |    timestampMs INTEGER NOT NULL,
          |    hops INTEGER NOT NULL,
          |    networkId TEXT,
          |    nodeId TEXT,
          |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The unique index idx_identity_private_key means no two identities can hold the same
      // privateKey: a repeated insert fails. publicKey may be NULL, and its index is not unique.
      // name and shortName default to '', so a minimal insert needs only id, privateKey and the
      // two timestamps.
      driver.execute(null, """
          |CREATE TABLE IdentityEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL DEFAULT '',
          |    shortName TEXT NOT NULL DEFAULT '',
          |    publicKey BLOB,
          |    privateKey BLOB NOT NULL,
          |    createdAtMs INTEGER NOT NULL,
          |    updatedAtMs INTEGER NOT NULL,
          |    -- Appended last, matching 80.sqm's ALTER: SqlDelight compares this
          |    -- declaration against the post-migration schema column by column.
          |    protocol TEXT NOT NULL DEFAULT 'MESHTASTIC'
          |)
          """.trimMargin(), 0)
      // The id is built from the offer's fields, so hearing the same offer again maps to the same
      // row, and the repeat can update the counters and last-heard fields instead of adding a row.
      // heardCount starts at 1 because the insert itself is the first hearing. ignoredAtMs is
      // nullable and has no default, so a new row starts with it NULL.
      driver.execute(null, """
          |CREATE TABLE MeshBeaconEntity (
          |    -- "mb:{region}:{preset|-}:{slot}:{name}:{pskHex}" — MeshBeaconOffer.idFor.
          |    id TEXT NOT NULL PRIMARY KEY,
          |
          |    -- Wire fields (meshtastic.MeshBeacon) -------------------------------
          |    -- Usually '': FLAG_LEGACY_SPLIT is the firmware default and sends the
          |    -- text as a separate TEXT_MESSAGE_APP, which lands in the chat like any
          |    -- other message. Never overwritten with '' by a repeat.
          |    message TEXT NOT NULL DEFAULT '',
          |    -- RegionCode; 0 = UNSET = absent.
          |    offerRegion INTEGER NOT NULL DEFAULT 0,
          |    -- ModemPreset; NULL = the field was absent, which is NOT preset 0
          |    -- (LongFast). proto3 marks it `optional` precisely so those differ.
          |    offerPreset INTEGER,
          |    hasOfferChannel INTEGER NOT NULL DEFAULT 0,
          |    -- offer_channel.channel_num: a LoRa frequency slot, not a channel index.
          |    -- 0 = the firmware picks it from a hash of the channel name.
          |    offerChannelNum INTEGER NOT NULL DEFAULT 0,
          |    offerChannelName TEXT NOT NULL DEFAULT '',
          |    -- Verbatim, including the 1-byte 0x01 default-key shorthand, matching
          |    -- how NetworkEntity.publicChannelPsk and ChannelEntity.psk store it.
          |    offerChannelPsk BLOB,
          |
          |    -- Fallback snapshot -------------------------------------------------
          |    -- The receiving node's Network when this was heard. A beacon that omits
          |    -- region or preset means "the same as here", and "here" is this. Frozen
          |    -- at reception rather than joined live: rebinding the node months later
          |    -- must not silently restate what an old advertisement meant.
          |    heardRegion INTEGER,
          |    heardBandwidthHz INTEGER,
          |    heardSpreadFactor INTEGER,
          |
          |    -- Provenance --------------------------------------------------------
          |    -- No FK to ContactEntity: contact ids get rewritten when a provisional
          |    -- id resolves to a public key, and joining that dance for a display name
          |    -- isn't worth it. A dangling id falls back to the hex, and the next
          |    -- hourly beacon repairs it.
          |    lastSenderContactId TEXT,
          |    lastSenderHexId TEXT NOT NULL DEFAULT '',
          |    lastHeardNodeId TEXT REFERENCES NodeEntity(id) ON DELETE SET NULL,
          |    firstHeardMs INTEGER NOT NULL,
          |    lastHeardMs INTEGER NOT NULL,
          |    heardCount INTEGER NOT NULL DEFAULT 1,
          |
          |    -- User state — the reason this table exists -------------------------
          |    ignoredAtMs INTEGER
          |)
          """.trimMargin(), 0)
      // One row per region name. createdMs defaults to 0, so an insert that gives only the name
      // still succeeds.
      driver.execute(null, """
          |CREATE TABLE MeshCoreRegionEntity (
          |    name TEXT NOT NULL PRIMARY KEY,
          |    createdMs INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Only nodeId has a foreign key, so deleting a node deletes its messages, while deleting a
      // contact or channel leaves them. The JSON list columns default to '[]', so readers always
      // get a parseable empty list rather than NULL. sendState starts as 'NONE', and flags such as
      // isRead, viaMqtt and xeddsaSigned start at 0. Several partial indexes below cover this
      // table.
      driver.execute(null, """
          |CREATE TABLE MessageEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    channelId TEXT,
          |    dmContactId TEXT,
          |    nodeId TEXT NOT NULL,
          |    fromContactId TEXT NOT NULL,
          |    isOutgoing INTEGER NOT NULL DEFAULT 0,
          |    body TEXT NOT NULL,
          |    replyToId TEXT,
          |    reactionsJson TEXT NOT NULL DEFAULT '[]',
          |    timestampMs INTEGER NOT NULL,
          |    hops INTEGER,
          |    rssi INTEGER,
          |    snr REAL,
          |    relayNodeId TEXT,
          |    pathNodeIdsJson TEXT NOT NULL DEFAULT '[]',
          |    repeatCount INTEGER NOT NULL DEFAULT 0,
          |    repeaterIdsJson TEXT NOT NULL DEFAULT '[]',
          |    isRead INTEGER NOT NULL DEFAULT 0,
          |    sendState TEXT NOT NULL DEFAULT 'NONE',
          |    lastRepeatTimestampMs INTEGER,
          |    nodeTimestampMs INTEGER,
          |    ackedAtMs INTEGER,
          |    sendError TEXT,
          |    hopStart INTEGER,
          |    viaMqtt INTEGER NOT NULL DEFAULT 0,
          |    xeddsaSigned INTEGER NOT NULL DEFAULT 0,
          |    -- MeshCore flood scope this message travelled under. NULL = unknown, '' =
          |    -- unscoped, '?xxxx' = an unidentified transport code, else a bare region
          |    -- name. See 65.sqm for the full encoding and why it is stored per message.
          |    meshcoreScope TEXT,
          |    -- The node id this outgoing DM was addressed to, bare hex, no '!' prefix.
          |    -- Contacts are keyed by public key, so a node that changes its id keeps its
          |    -- contact row and silently re-points hexUserId — comparing the two tells a
          |    -- failed DM apart from one sent to an id its recipient no longer answers
          |    -- to. NULL on inbound messages, channel messages, and rows older than
          |    -- 68.sqm. See sendFailureHint in domain/message/SendFailure.kt.
          |    toHexId TEXT,
          |    -- Our own reaction emoji, set when this inbound row answers that reaction
          |    -- rather than a message (another client showed our reaction as a message
          |    -- and let its user react or reply to it). replyToId then names the message
          |    -- we reacted to. See 99.sqm.
          |    replyReaction TEXT,
          |    -- MeshCore: the other copies of this inbound packet, each heard along its
          |    -- own repeater path, as JSON PathReception objects. The row's own
          |    -- pathNodeIdsJson / rssi / snr are the copy it was decoded from. See 104.sqm.
          |    pathReceptionsJson TEXT NOT NULL DEFAULT '[]',
          |    -- Transmissions of this outgoing message so far; NULL = unknown. See 108.sqm.
          |    txAttempts INTEGER,
          |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // deviceId is the only key, so reconnecting to a known device updates its row. hwModel and
      // fwVersion default to '', and lastConnectedMs defaults to 0, so a first insert needs only
      // deviceId, name and linkJson. capabilities and slots stay NULL until a session stores them.
      driver.execute(null, """
          |CREATE TABLE MultiNodeDeviceEntity (
          |    -- RMN device_id as 16 unsigned hex digits.
          |    deviceId TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    -- MultiNodeLink as JSON.
          |    linkJson TEXT NOT NULL,
          |    hwModel TEXT NOT NULL DEFAULT '',
          |    fwVersion TEXT NOT NULL DEFAULT '',
          |    -- RMN-encoded Capabilities and SlotList bodies from the last session.
          |    capabilities BLOB,
          |    slots BLOB,
          |    lastConnectedMs INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // The key makes links directed: a→b and b→a are separate rows with their own counters.
      // observationCount starts at 1 because a row is created by its first observation. snrMean
      // stays NULL while snrCount is 0. Deleting the network removes its edges.
      driver.execute(null, """
          |CREATE TABLE NeighborEdgeEntity (
          |    networkId TEXT NOT NULL,
          |    fromHex TEXT NOT NULL,        -- lowercase hex: the transmitter
          |    toHex TEXT NOT NULL,          -- lowercase hex: the receiver
          |    lastSeenMs INTEGER NOT NULL,
          |    -- Times this directed link has been observed, however weak the evidence.
          |    observationCount INTEGER NOT NULL DEFAULT 1,
          |    -- EWMA of the receiver's reported SNR (dB), with the number of readings
          |    -- that fed it. snrCount < observationCount whenever a source carried no SNR.
          |    snrMean REAL,
          |    snrCount INTEGER NOT NULL DEFAULT 0,
          |    snrUpdatedMs INTEGER,
          |    PRIMARY KEY (networkId, fromHex, toHex),
          |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The radio parameters are all nullable, so a network can be stored before its full tuple is
      // known. Nodes point here with ON DELETE SET NULL, so deleting a network detaches its nodes
      // rather than deleting them. Presence, edges and samples that reference it with CASCADE are
      // removed.
      driver.execute(null, """
          |CREATE TABLE NetworkEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    protocol TEXT NOT NULL,
          |    name TEXT NOT NULL DEFAULT '',
          |    color INTEGER,
          |    bandwidth INTEGER,
          |    spreadFactor INTEGER,
          |    frequency INTEGER,
          |    frequencySlot INTEGER,
          |    region INTEGER,
          |    publicChannelName TEXT NOT NULL DEFAULT '',
          |    publicChannelPsk BLOB,
          |    publicChannelSlotIndex INTEGER NOT NULL DEFAULT 0,
          |    createdAtMs INTEGER NOT NULL,
          |    community TEXT NOT NULL DEFAULT '',
          |    -- 1 = the user deliberately kept this row separate from another Network
          |    -- with the same radio tuple. Excludes it from the dedup pass; see 67.sqm.
          |    keepSeparate INTEGER NOT NULL DEFAULT 0,
          |    -- APRS only: the modem rate in bits per second. An APRS network's
          |    -- identity is (protocol, frequency, baud); see 87.sqm.
          |    baud INTEGER
          |)
          """.trimMargin(), 0)
      // The unique index idx_network_channel_pair allows one row per (networkId, channelId), so a
      // second link for the same pair fails. Rows cascade away with their network. The channelId
      // reference has no ON DELETE action, so with foreign keys enforced, a ChannelEntity still
      // linked here cannot be deleted.
      driver.execute(null, """
          |CREATE TABLE NetworkChannelEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    networkId TEXT NOT NULL REFERENCES NetworkEntity(id) ON DELETE CASCADE,
          |    channelId TEXT NOT NULL REFERENCES ChannelEntity(id),
          |    -- ChannelNotificationLevel ordinal: 0=ALL, 1=MENTIONS, 2=NONE, 3=MUTE.
          |    -- isMuted is kept in sync with (notificationLevel == MUTE) so the
          |    -- unmuted partial index / unread queries stay cheap.
          |    notificationLevel INTEGER NOT NULL DEFAULT 0,
          |    isMuted INTEGER NOT NULL DEFAULT 0,
          |    createdMs INTEGER NOT NULL DEFAULT 0,
          |    -- Sticky send settings for this conversation, both NULL = "don't override".
          |    -- meshtasticHopLimit is 0/1/7; the send-button long-press still overrides it
          |    -- for a single message. meshcoreRegion is a bare flood-scope name, with ''
          |    -- meaning explicitly unscoped — see 64.sqm and MeshCoreRegionKey.kt.
          |    meshtasticHopLimit INTEGER,
          |    meshcoreRegion TEXT,
          |    -- Specialty display mode (ChannelMode): 0 thread, 1 environmental
          |    -- telemetry charts, 2 position map. Named for the telemetry-only flag it
          |    -- started as (66.sqm); kept rather than renamed because Android's OS
          |    -- SQLite can't be trusted with RENAME COLUMN — see 84.sqm. NOT NULL
          |    -- DEFAULT 0 rather than nullable like the send settings above — there is
          |    -- no node-level setting to inherit and it puts nothing on the air.
          |    isTelemetryChannel INTEGER NOT NULL DEFAULT 0,
          |    -- Sticky APRS digipeater path, an AprsPath name; NULL = the default.
          |    -- The APRS counterpart of meshtasticHopLimit. See 87.sqm.
          |    aprsPath TEXT
          |)
          """.trimMargin(), 0)
      // displayName, connectionParamsJson and slotIndex are NOT NULL with no default, so every
      // insert must supply them. connectionStateJson defaults to a JSON object with type
      // Disconnected, so a new node reads as disconnected until state is written. The radio fields
      // are nullable. Deleting a node cascades to its messages, activity, slot assignments and
      // signal tables.
      driver.execute(null, """
          |CREATE TABLE NodeEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    protocol TEXT NOT NULL,
          |    connectionType TEXT NOT NULL,
          |    connectionParamsJson TEXT NOT NULL,
          |    displayName TEXT NOT NULL,
          |    shortName TEXT NOT NULL DEFAULT '',
          |    longName TEXT NOT NULL DEFAULT '',
          |    role TEXT NOT NULL DEFAULT '',
          |    hexId TEXT NOT NULL DEFAULT '',
          |    slotIndex INTEGER NOT NULL,
          |    connectionStateJson TEXT NOT NULL DEFAULT '{"type":"Disconnected"}',
          |    userExplicitlyDisconnected INTEGER NOT NULL DEFAULT 0,
          |    usePreset INTEGER,
          |    modemPreset INTEGER,
          |    txEnabled INTEGER,
          |    txPower INTEGER,
          |    bandwidth INTEGER,
          |    spreadFactor INTEGER,
          |    codingRate INTEGER,
          |    frequencySlot INTEGER,
          |    frequency INTEGER,
          |    networkId TEXT REFERENCES NetworkEntity(id) ON DELETE SET NULL,
          |    radioTakeoverAcknowledged INTEGER NOT NULL DEFAULT 0,
          |    firmwareVersion TEXT NOT NULL DEFAULT '',
          |    phoneProvidesPosition INTEGER NOT NULL DEFAULT 0,
          |    fixedLatitudeE7 INTEGER,
          |    fixedLongitudeE7 INTEGER,
          |    fixedAltitudeMeters INTEGER,
          |    meshcoreContactsSince INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // The three-part key allows one counter per contact, day and category, so every packet in
      // that combination adds to one row's count rather than inserting a new one. contactId has no
      // foreign key.
      driver.execute(null, """
          |CREATE TABLE PacketCountDailyEntity (
          |    contactId TEXT NOT NULL,
          |    -- Local midnight when the packet was counted (startOfLocalDayMs).
          |    dayStartMs INTEGER NOT NULL,
          |    category TEXT NOT NULL,
          |    count INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (contactId, dayStartMs, category)
          |)
          """.trimMargin(), 0)
      // One row per network and bucket start, with count and duplicates both starting at 0.
      // networkId has no foreign key, so these totals are not removed when a network is deleted.
      driver.execute(null, """
          |CREATE TABLE PacketCountHourlyEntity (
          |    networkId TEXT NOT NULL,
          |    bucketStartMs INTEGER NOT NULL,
          |    count INTEGER NOT NULL DEFAULT 0,
          |    -- Further copies of an inbound packet that was already counted: heard
          |    -- again over another path, or by a second radio. Not in [count].
          |    duplicates INTEGER NOT NULL DEFAULT 0,
          |    PRIMARY KEY (networkId, bucketStartMs)
          |)
          """.trimMargin(), 0)
      // pathJson is required, while linkSnrJson, networkId and rxSnr are optional. The unique
      // index idx_path_observation_unique on (contactId, direction, timestampMs, pathJson) rejects
      // an exact repeat, so recording the same observation twice fails or, with INSERT OR IGNORE,
      // is skipped.
      driver.execute(null, """
          |CREATE TABLE PathObservationEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    contactId TEXT NOT NULL,
          |    timestampMs INTEGER NOT NULL,
          |    direction TEXT NOT NULL,
          |    pathJson TEXT NOT NULL,
          |    linkSnrJson TEXT,
          |    networkId TEXT,
          |    rxSnr REAL,
          |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The key (contactId, firstSeenMs) allows one row per contact per firstSeenMs, and each row
      // also carries its own lastSeenMs. idx_pos_hist_contact orders a contact's rows by
      // lastSeenMs, so the row seen most recently is found first. Rows cascade away with their
      // contact.
      driver.execute(null, """
          |CREATE TABLE PositionHistoryEntity (
          |    contactId TEXT NOT NULL,
          |    firstSeenMs INTEGER NOT NULL,
          |    lastSeenMs INTEGER NOT NULL,
          |    latitudeE7 INTEGER NOT NULL,
          |    longitudeE7 INTEGER NOT NULL,
          |    PRIMARY KEY (contactId, firstSeenMs),
          |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Both metrics are nullable, so a sample may carry either one alone. The row cascades away
      // if its network or its node is deleted. Two indexes serve per-node and per-network queries
      // in time order.
      driver.execute(null, """
          |CREATE TABLE RadioQualitySampleEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    networkId TEXT NOT NULL,
          |    nodeId TEXT NOT NULL,
          |    timestampMs INTEGER NOT NULL,
          |    noiseFloorDbm INTEGER,
          |    -- 0..100 percent. Meshtastic: the firmware's rolling-60s figure.
          |    -- MeshCore: derived by the protocol layer from airtime-counter deltas.
          |    channelUtilization REAL,
          |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,
          |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // One fingerprint per (network, node, relayByte). sampleCount and rssiVar start at 0, and
      // the means start NULL, so a freshly inserted row reads as having no statistics until the
      // first sample updates it. The row cascades with its network or node.
      driver.execute(null, """
          |CREATE TABLE RelayByteFingerprintEntity (
          |    networkId TEXT NOT NULL,
          |    nodeId TEXT NOT NULL,
          |    relayByte TEXT NOT NULL,       -- 2-char lowercase hex, e.g. "a0"
          |    sampleCount INTEGER NOT NULL DEFAULT 0,
          |    rssiMean REAL,
          |    rssiVar REAL NOT NULL DEFAULT 0,
          |    snrMean REAL,
          |    updatedMs INTEGER NOT NULL,
          |    PRIMARY KEY (networkId, nodeId, relayByte),
          |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,
          |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // Each row is one received sample. rssi and snr are nullable, so a sample can carry either
      // or neither. The row cascades with its network or node. idx_relay_signal_relay below serves
      // lookups by relay within a network in time order.
      driver.execute(null, """
          |CREATE TABLE RelaySignalSampleEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    networkId TEXT NOT NULL,
          |    nodeId TEXT NOT NULL,
          |    -- Lowercase hex. Meshtastic: the relay_node's LAST byte only (2 chars) —
          |    -- what meshtasticMatchNeedle reduces to anyway, so a zero-padded
          |    -- "000000a0" and a bare "a0" don't split into two relays. MeshCore: the
          |    -- final path prefix, 2/4/6 chars because hashSize varies per packet
          |    -- (MeshCoreLoraFrame.kt) — the reader folds widths back together through
          |    -- contact resolution.
          |    relayHex TEXT NOT NULL,
          |    timestampMs INTEGER NOT NULL,
          |    rssi INTEGER,
          |    snr REAL,
          |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,
          |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The sample cascades only with its contact. networkId and nodeId have no foreign keys, so
      // deleting the receiving node or network leaves these rows. idx_signal_sample_network lets
      // per-network queries read them in time order without scanning every contact.
      driver.execute(null, """
          |CREATE TABLE SignalSampleEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    contactId TEXT NOT NULL,
          |    timestampMs INTEGER NOT NULL,
          |    rssi INTEGER,
          |    snr REAL,
          |    -- Receiving network/node (since migration 60), so the network home
          |    -- banner can draw per-network signal sparklines. NULL on pre-60 rows.
          |    networkId TEXT,
          |    nodeId TEXT,
          |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // The id is the only key, so storing the same waypoint again must update its row. networkId,
      // ownerContactId and lockedToContactId have no foreign keys. isDeleted keeps a deleted
      // waypoint as a row marked 1 rather than removing it, and updatedMs is required on every
      // write.
      driver.execute(null, """
          |CREATE TABLE WaypointEntity (
          |    -- Protocol-scoped key: "aprs:<networkId>:<name>", "mt:<networkId>:<waypointId>".
          |    id TEXT NOT NULL PRIMARY KEY,
          |    networkId TEXT NOT NULL,
          |    protocol TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    description TEXT,
          |    latitude REAL NOT NULL,
          |    longitude REAL NOT NULL,
          |    -- APRS: two-character symbol (table, code). Meshtastic: the icon emoji.
          |    icon TEXT,
          |    -- The station or node that placed it.
          |    ownerContactId TEXT,
          |    -- Meshtastic expire time; null for APRS, whose objects never expire.
          |    expiresMs INTEGER,
          |    -- Meshtastic locked_to: the only node allowed to edit it.
          |    lockedToContactId TEXT,
          |    -- APRS killed object / Meshtastic deleted waypoint.
          |    isDeleted INTEGER NOT NULL DEFAULT 0,
          |    updatedMs INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Indexes follow all tables because CREATE INDEX needs its table to exist. Composite indexes
      // such as (nodeId, timestampMs) serve a query that filters on the first column and orders by
      // the second, with no separate sort. A query that filters only on timestampMs cannot use
      // them.
      driver.execute(null, "CREATE INDEX idx_activity_node ON ActivityEntity(nodeId, timestampMs ASC)", 0)
      driver.execute(null, "CREATE INDEX idx_activity_channel ON ActivityEntity(channelId, timestampMs ASC)", 0)
      driver.execute(null, "CREATE INDEX idx_activity_from ON ActivityEntity(fromContactId, timestampMs DESC)", 0)
      // Leads with packetType, so it serves activity queries filtered by type and read newest
      // first.
      driver.execute(null, "CREATE INDEX idx_activity_type_ts ON ActivityEntity(packetType, timestampMs DESC)", 0)
      // Unique, so an insert or update that gives a second station an ssid already in use fails
      // with a constraint error.
      driver.execute(null, "CREATE UNIQUE INDEX idx_aprs_station_ssid ON AprsStationEntity(ssid)", 0)
      driver.execute(null, "CREATE UNIQUE INDEX idx_channel_identity ON ChannelEntity(protocol, name, psk)", 0)
      // Unique per node and slot. A slot keeps one assignment, and writers must update the
      // existing row to change it.
      driver.execute(null, "CREATE UNIQUE INDEX idx_assignment_slot ON ChannelAssignmentEntity(nodeId, slotIndex)", 0)
      driver.execute(null, "CREATE INDEX idx_assignment_channel ON ChannelAssignmentEntity(channelId)", 0)
      // The table's primary key starts with channelKey, so this index is the one that serves
      // lookups by contact.
      driver.execute(null, "CREATE INDEX idx_channel_node_seen_contact ON ChannelNodeSeenEntity(contactId)", 0)
      driver.execute(null, "CREATE INDEX idx_contact_pubkey ON ContactEntity(publicKey)", 0)
      driver.execute(null, "CREATE INDEX idx_contact_hex ON ContactEntity(hexUserId)", 0)
      driver.execute(null, "CREATE INDEX idx_contact_link_group ON ContactLinkEntity(groupId)", 0)
      driver.execute(null, "CREATE INDEX idx_presence_contact ON ContactNetworkPresenceEntity(contactId)", 0)
      driver.execute(null, "CREATE INDEX idx_presence_network ON ContactNetworkPresenceEntity(networkId)", 0)
      driver.execute(null, "CREATE INDEX idx_delivery_event_message ON DeliveryEventEntity(messageId)", 0)
      driver.execute(null, "CREATE INDEX idx_dev_hist_contact ON DeviceMetricsHistoryEntity(contactId, timestampMs DESC)", 0)
      driver.execute(null, "CREATE INDEX idx_env_hist_contact ON EnvironmentMetricsHistoryEntity(contactId, timestampMs DESC)", 0)
      driver.execute(null, "CREATE INDEX idx_env_hist_channel ON EnvironmentMetricsHistoryEntity(channelId, timestampMs DESC)", 0)
      driver.execute(null, "CREATE INDEX idx_hop_sample_contact ON HopSampleEntity(contactId, timestampMs DESC)", 0)
      // Unique on privateKey, so importing the same key twice fails instead of creating a second
      // identity.
      driver.execute(null, "CREATE UNIQUE INDEX idx_identity_private_key ON IdentityEntity(privateKey)", 0)
      driver.execute(null, "CREATE INDEX idx_identity_public_key ON IdentityEntity(publicKey)", 0)
      driver.execute(null, "CREATE INDEX idx_identity_protocol ON IdentityEntity(protocol)", 0)
      // Serves queries that sort or filter beacons by when they were last heard.
      driver.execute(null, "CREATE INDEX idx_mesh_beacon_last_heard ON MeshBeaconEntity(lastHeardMs)", 0)
      driver.execute(null, "CREATE INDEX idx_message_channel ON MessageEntity(channelId, timestampMs DESC)", 0)
      driver.execute(null, "CREATE INDEX idx_message_dm ON MessageEntity(dmContactId, timestampMs DESC)", 0)
      driver.execute(null, "CREATE INDEX idx_message_node_ts ON MessageEntity(nodeId, timestampMs DESC)", 0)
      // A partial index holds only the rows matching its WHERE clause, here replies alone. SQLite
      // uses it only for a query whose WHERE implies replyToId IS NOT NULL, which a lookup by a
      // given replyToId value does.
      driver.execute(null, "CREATE INDEX idx_message_reply ON MessageEntity(replyToId) WHERE replyToId IS NOT NULL", 0)
      driver.execute(null, "CREATE INDEX idx_message_from ON MessageEntity(fromContactId, timestampMs DESC)", 0)
      // Partial on dmContactId IS NOT NULL, so channel messages, whose dmContactId is NULL, take
      // no space in it.
      driver.execute(null, "CREATE INDEX idx_message_dm_ts ON MessageEntity(dmContactId, timestampMs) WHERE dmContactId IS NOT NULL", 0)
      // Holds only incoming unread rows. Once a message is marked read it drops out, so the index
      // stays about the size of the unread backlog. A query can use it only when its WHERE
      // includes both isRead = 0 and isOutgoing = 0.
      driver.execute(null, "CREATE INDEX idx_message_unread_channel ON MessageEntity(channelId) WHERE isRead = 0 AND isOutgoing = 0", 0)
      driver.execute(null, "CREATE INDEX idx_neighbor_edge_network ON NeighborEdgeEntity(networkId)", 0)
      driver.execute(null, "CREATE INDEX idx_neighbor_edge_from ON NeighborEdgeEntity(networkId, fromHex)", 0)
      // The primary key (networkId, fromHex, toHex) already serves lookups by transmitter. This
      // index serves lookups by receiver within a network, which that key cannot do past its first
      // column.
      driver.execute(null, "CREATE INDEX idx_neighbor_edge_to ON NeighborEdgeEntity(networkId, toHex)", 0)
      driver.execute(null, "CREATE INDEX idx_network_protocol ON NetworkEntity(protocol)", 0)
      // Unique, so one network cannot link the same channel twice, and a repeat insert fails.
      driver.execute(null, "CREATE UNIQUE INDEX idx_network_channel_pair ON NetworkChannelEntity(networkId, channelId)", 0)
      // Partial: only unmuted rows are stored, so muting a channel removes it from the index.
      driver.execute(null, "CREATE INDEX idx_network_channel_unmuted ON NetworkChannelEntity(isMuted) WHERE isMuted = 0", 0)
      driver.execute(null, "CREATE INDEX idx_path_observation_contact ON PathObservationEntity(contactId, timestampMs DESC)", 0)
      // Unique across all four columns, so the same contact, direction, time and path can be
      // stored only once. Any difference in one column, even the timestamp alone, makes a new row.
      driver.execute(null, """
          |CREATE UNIQUE INDEX idx_path_observation_unique
          |    ON PathObservationEntity(contactId, direction, timestampMs, pathJson)
          """.trimMargin(), 0)
      // Orders a contact's positions by lastSeenMs rather than by firstSeenMs, the second column
      // of the primary key.
      driver.execute(null, "CREATE INDEX idx_pos_hist_contact ON PositionHistoryEntity(contactId, lastSeenMs DESC)", 0)
      // Serves per-node reads within a network in time order. The next index drops nodeId for
      // network-wide reads.
      driver.execute(null, """
          |CREATE INDEX idx_radio_quality_node
          |    ON RadioQualitySampleEntity(networkId, nodeId, timestampMs DESC)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX idx_radio_quality_network
          |    ON RadioQualitySampleEntity(networkId, timestampMs DESC)
          """.trimMargin(), 0)
      // Serves lookups of one relayHex within a network in time order.
      driver.execute(null, """
          |CREATE INDEX idx_relay_signal_relay
          |    ON RelaySignalSampleEntity(networkId, relayHex, timestampMs DESC)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX idx_relay_signal_network
          |    ON RelaySignalSampleEntity(networkId, timestampMs DESC)
          """.trimMargin(), 0)
      // Serves per-contact signal history in time order.
      driver.execute(null, "CREATE INDEX idx_signal_sample_contact ON SignalSampleEntity(contactId, timestampMs DESC)", 0)
      // networkId is NULL on some rows, so those rows are never matched by a lookup for a given
      // network through this index.
      driver.execute(null, "CREATE INDEX idx_signal_sample_network ON SignalSampleEntity(networkId, timestampMs DESC)", 0)
      // Serves listing one network's waypoints by updatedMs.
      driver.execute(null, "CREATE INDEX idx_waypoint_network ON WaypointEntity(networkId, updatedMs)", 0)
      // QueryResult.Unit is the completed QueryResult.Value<Unit>, so callers get a result that is
      // already finished, as this synchronous schema's type requires.
      return QueryResult.Unit
    }

        /**
         * Upgrades from oldVersion to newVersion, interleaving the after-version callbacks. Only
         * callbacks with an afterVersion in oldVersion until newVersion (exclusive) are kept, and
         * they run in ascending order. Before each callback, migrateInternal brings the schema to
         * afterVersion + 1. Example: from 100 to 109 with callbacks at 103 and 105 gives
         * migrateInternal(100, 104), callback 103, migrateInternal(104, 106), callback 105, then
         * migrateInternal(106, 109). If oldVersion is not below newVersion, the range is empty and
         * nothing runs.
         */
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> {
            // The version the schema has reached so far. Each slice starts where the previous one
            // stopped.
            var lastVersion = oldVersion
            // sortedWith is stable, so two callbacks with the same afterVersion keep their
            // argument order. The second one then calls migrateInternal with equal bounds, which
            // runs no step, before its own block.
            val orderedCallbacks = callbacks.filter { it.afterVersion in oldVersion..<newVersion }
                .sortedWith { o1, o2 -> o1.afterVersion.compareTo(o2.afterVersion) }
            // The upper bound is exclusive in migrateInternal, so afterVersion + 1 applies every
            // step up to and including afterVersion.
            orderedCallbacks.forEach { callback ->
                migrateInternal(driver, lastVersion, callback.afterVersion + 1)
                // The callback sees the database at version afterVersion + 1, with none of the
                // later steps applied yet.
                callback.block(driver)
                // Moving the start forward ensures the next slice does not repeat the steps
                // already applied.
                lastVersion = callback.afterVersion + 1
            }
            // Runs the tail after the last callback. When no callback applies, this is the whole
            // range.
            if (lastVersion < newVersion) {
                migrateInternal(driver, lastVersion, newVersion)
            }
            return QueryResult.Unit
        }

        /**
         * Applies every step k with oldVersion <= k < newVersion, in source order. Step k turns a
         * version-k schema into version k + 1, so oldVersion 29 and newVersion 31 run only steps
         * 29 and 30. The blocks are independent ifs, so one call runs a contiguous stretch of
         * them, and equal bounds run none. A new step must be appended at the end with the next
         * number, because steps read tables and columns left by earlier ones.
         */
        private fun migrateInternal(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
        ): QueryResult.Value<Unit> {
            // Step 1. SQLite requires a non-NULL default when ALTER TABLE adds a NOT NULL column,
            // and existing contacts take that 0. Step 29 later merges contacts with
            // MAX(isFavorite).
            if (oldVersion <= 1 && newVersion > 1) {
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN isFavorite INTEGER NOT NULL DEFAULT 0", 0)
            }
            // Step 2. A nullable column needs no default, so existing rows read NULL. Step 79
            // later parses routeData as a comma-separated hop list.
            if (oldVersion <= 2 && newVersion > 2) {
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN routeData TEXT", 0)
            }
            // Step 3. Adds three nullable activity columns in one step; older rows keep NULL in
            // all of them.
            if (oldVersion <= 3 && newVersion > 3) {
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN hopStart INTEGER", 0)
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN hopLimit INTEGER", 0)
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN rxSnr REAL", 0)
            }
            // Step 4. channelId is later checked for dangling references in step 17 and rewritten
            // to 'nc:' keys in step 59.
            if (oldVersion <= 4 && newVersion > 4) {
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN channelId TEXT", 0)
            }
            // Step 5. Removes activity rows below the fixed timestamp threshold, before any later
            // backfill such as steps 96 or 98 can count them.
            if (oldVersion <= 5 && newVersion > 5) {
                driver.execute(null, "DELETE FROM ActivityEntity WHERE timestampMs < 1000000000", 0)
            }
            // Step 6. relayNodeId is nullable on activity; only messages feed the relay backfill
            // in step 63.
            if (oldVersion <= 6 && newVersion > 6) {
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN relayNodeId TEXT", 0)
            }
            // Step 7. routeBackData is the return leg that step 79 prefers for traceroutes that
            // were sent, and roundTripMs stays NULL for existing rows.
            if (oldVersion <= 7 && newVersion > 7) {
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN routeBackData TEXT", 0)
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN roundTripMs INTEGER", 0)
            }
            // Step 8. A single nullable REAL column; no existing row gains a value.
            if (oldVersion <= 8 && newVersion > 8) {
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN targetSnr REAL", 0)
            }
            // Step 9. payloadJson starts NULL for all existing activity.
            if (oldVersion <= 9 && newVersion > 9) {
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN payloadJson TEXT", 0)
            }
            // Step 10. nodeTimestampMs sits beside timestampMs and starts NULL for existing
            // messages.
            if (oldVersion <= 10 && newVersion > 10) {
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN nodeTimestampMs INTEGER", 0)
            }
            // Step 11. IF NOT EXISTS lets each statement succeed when an index with that name is
            // already there. idx_message_node is replaced in step 86, which is why create builds
            // idx_message_node_ts instead.
            if (oldVersion <= 11 && newVersion > 11) {
                driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_message_node ON MessageEntity(nodeId)", 0)
                driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_message_reply ON MessageEntity(replyToId) WHERE replyToId IS NOT NULL", 0)
                driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_message_from ON MessageEntity(fromContactId, timestampMs DESC)", 0)
                driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_message_dm_ts ON MessageEntity(dmContactId, timestampMs) WHERE dmContactId IS NOT NULL", 0)
                driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_activity_channel ON ActivityEntity(channelId, timestampMs ASC)", 0)
                driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_activity_from ON ActivityEntity(fromContactId, timestampMs DESC)", 0)
            }
            // Step 12. positionUpdatedMs is carried into the rebuilt ContactEntity by step 29.
            if (oldVersion <= 12 && newVersion > 12) {
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN positionUpdatedMs INTEGER", 0)
            }
            // Step 13. recentHops is added without a default and may be NULL. That is why step 29
            // copies it with COALESCE(recentHops, ''), since the presence column it lands in is
            // NOT NULL.
            if (oldVersion <= 13 && newVersion > 13) {
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN recentHops TEXT", 0)
            }
            // Step 14. The NOT NULL path columns need defaults for existing rows, and the empty
            // string marks no path. Step 29 later moves all four into
            // ContactNetworkPresenceEntity.
            if (oldVersion <= 14 && newVersion > 14) {
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN outboundPath TEXT NOT NULL DEFAULT ''", 0)
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN outboundPathHashMode INTEGER NOT NULL DEFAULT 0", 0)
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN inboundPath TEXT NOT NULL DEFAULT ''", 0)
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN inboundPathUpdatedMs INTEGER", 0)
            }
            // Step 15. isOutgoing is what later backfills filter on to count only inbound activity
            // (steps 84, 96 and 98).
            if (oldVersion <= 15 && newVersion > 15) {
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN isOutgoing INTEGER NOT NULL DEFAULT 0", 0)
            }
            // Partial indexes over unread messages, for the unread counters.
            if (oldVersion <= 16 && newVersion > 16) {
                // IF NOT EXISTS makes the step tolerate an index of the same name that already
                // exists.
                driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_message_unread ON MessageEntity(isRead, isOutgoing, channelId) WHERE isRead = 0", 0)
                driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_message_unread_dm ON MessageEntity(isRead, isOutgoing, dmContactId) WHERE isRead = 0 AND dmContactId IS NOT NULL", 0)
            }
            // Null out references to channels, contacts and replies that no
            // longer exist, so later migrations run against a consistent DB.
            if (oldVersion <= 17 && newVersion > 17) {
                // The IS NOT NULL test keeps rows that have no channel out of the update. Only ids
                // missing from ChannelEntity are cleared, never valid ones.
                driver.execute(null, """
                    |UPDATE MessageEntity SET channelId = NULL
                    |WHERE channelId IS NOT NULL
                    |  AND channelId NOT IN (SELECT id FROM ChannelEntity)
                    """.trimMargin(), 0)
                // Same cleanup as for messages, applied to activity rows whose channel no longer
                // exists.
                driver.execute(null, """
                    |UPDATE ActivityEntity SET channelId = NULL
                    |WHERE channelId IS NOT NULL
                    |  AND channelId NOT IN (SELECT id FROM ChannelEntity)
                    """.trimMargin(), 0)
                // Clears DM partners that no longer exist as contacts, so step 29's rewrite of
                // dmContactId only sees known ids.
                driver.execute(null, """
                    |UPDATE MessageEntity SET dmContactId = NULL
                    |WHERE dmContactId IS NOT NULL
                    |  AND dmContactId NOT IN (SELECT id FROM ContactEntity)
                    """.trimMargin(), 0)
                // This statement reads MessageEntity while updating it, but it changes only
                // replyToId, never an id, so a reply whose parent exists keeps its link.
                driver.execute(null, """
                    |UPDATE MessageEntity SET replyToId = NULL
                    |WHERE replyToId IS NOT NULL
                    |  AND replyToId NOT IN (SELECT id FROM MessageEntity)
                    """.trimMargin(), 0)
            }
            // Per-contact SNR ring, parallel to recentHops. Empty string is the
            // default.
            if (oldVersion <= 18 && newVersion > 18) {
                // Step 18. A NOT NULL text column needs the '' default so existing contacts can
                // take it. Step 29 copies it into presence as-is.
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN recentSnr TEXT NOT NULL DEFAULT ''", 0)
            }
            // Partial index over unmuted channels.
            if (oldVersion <= 19 && newVersion > 19) {
                // Step 19. Indexes ChannelEntity.isMuted. That table is rebuilt in step 31, and
                // its DROP TABLE removes this index along with it.
                driver.execute(null, "CREATE INDEX idx_channel_unmuted ON ChannelEntity(isMuted) WHERE isMuted = 0", 0)
            }
            // Per-contact historical telemetry: position, device metrics and
            // environment metrics.
            if (oldVersion <= 20 && newVersion > 20) {
                // The history tables are created without IF NOT EXISTS, so this step must run only
                // once against a database that does not have them.
                driver.execute(null, """
                    |CREATE TABLE PositionHistoryEntity (
                    |    contactId TEXT NOT NULL,
                    |    firstSeenMs INTEGER NOT NULL,
                    |    lastSeenMs INTEGER NOT NULL,
                    |    latitudeE7 INTEGER NOT NULL,
                    |    longitudeE7 INTEGER NOT NULL,
                    |    PRIMARY KEY (contactId, firstSeenMs),
                    |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_pos_hist_contact ON PositionHistoryEntity(contactId, lastSeenMs DESC)", 0)

                // Device metrics rows cascade with their contact; step 29 later rewrites their
                // contactId to the new derived id.
                driver.execute(null, """
                    |CREATE TABLE DeviceMetricsHistoryEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    contactId TEXT NOT NULL,
                    |    timestampMs INTEGER NOT NULL,
                    |    batteryLevel INTEGER,
                    |    voltage REAL,
                    |    channelUtilization REAL,
                    |    rxSnr REAL,
                    |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_dev_hist_contact ON DeviceMetricsHistoryEntity(contactId, timestampMs DESC)", 0)

                // Environment rows at this point have no channel or weather columns; steps 66 and
                // 87 add them.
                driver.execute(null, """
                    |CREATE TABLE EnvironmentMetricsHistoryEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    contactId TEXT NOT NULL,
                    |    timestampMs INTEGER NOT NULL,
                    |    temperature REAL,
                    |    relativeHumidity REAL,
                    |    barometricPressure REAL,
                    |    iaq INTEGER,
                    |    rxSnr REAL,
                    |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_env_hist_contact ON EnvironmentMetricsHistoryEntity(contactId, timestampMs DESC)", 0)
            }
            // Per-packet signal samples, plus direct and indirect packet
            // counters on ContactEntity.
            if (oldVersion <= 21 && newVersion > 21) {
                // At this point samples carry only the contact; step 60 adds networkId and nodeId.
                driver.execute(null, """
                    |CREATE TABLE SignalSampleEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    contactId TEXT NOT NULL,
                    |    timestampMs INTEGER NOT NULL,
                    |    rssi INTEGER,
                    |    snr REAL,
                    |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_signal_sample_contact ON SignalSampleEntity(contactId, timestampMs DESC)", 0)
                // The two counters start at 0 for every contact. Step 29 moves them into the
                // per-network presence rows.
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN directPacketCount INTEGER NOT NULL DEFAULT 0", 0)
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN indirectPacketCount INTEGER NOT NULL DEFAULT 0", 0)
            }
            // Step 22. networkColor feeds step 25, which copies it into NetworkEntity.color; step
            // 35 removes it from NodeEntity.
            if (oldVersion <= 22 && newVersion > 22) {
                driver.execute(null, "ALTER TABLE NodeEntity ADD COLUMN networkColor INTEGER", 0)
            }
            if (oldVersion <= 23 && newVersion > 23) {
                // Step 23. ackedAtMs stays NULL for messages stored before this step.
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN ackedAtMs INTEGER", 0)
            }
            if (oldVersion <= 24 && newVersion > 24) {
                // Step 24. Defaults to 0; step 29 merges contacts with MAX(isBlocked), so a
                // contact stays blocked if any merged row was blocked.
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN isBlocked INTEGER NOT NULL DEFAULT 0", 0)
            }
            // Networks become their own entity. One network is minted per node
            // that carries any network-config field, with id 'mig25-<node id>',
            // and the node is pointed at it.
            if (oldVersion <= 25 && newVersion > 25) {
                // The first NetworkEntity layout. frequency is REAL here, and codingRate and
                // txPower exist only until step 28 drops them.
                driver.execute(null, """
                    |CREATE TABLE NetworkEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    protocol TEXT NOT NULL,
                    |    name TEXT NOT NULL DEFAULT '',
                    |    color INTEGER,
                    |    usePreset INTEGER,
                    |    modemPreset INTEGER,
                    |    bandwidth INTEGER,
                    |    spreadFactor INTEGER,
                    |    codingRate INTEGER,
                    |    frequency REAL,
                    |    frequencySlot INTEGER,
                    |    txPower INTEGER,
                    |    createdAtMs INTEGER NOT NULL
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_network_protocol ON NetworkEntity(protocol)", 0)

                // The node reference must exist before the UPDATE below can point nodes at their
                // minted networks.
                driver.execute(null, "ALTER TABLE NodeEntity ADD COLUMN networkId TEXT REFERENCES NetworkEntity(id) ON DELETE SET NULL", 0)

                // Copies each qualifying node's settings into a new network, with createdAtMs set
                // to 0 for all of them. Example: node 'n1' with a bandwidth set produces network
                // 'mig25-n1', while a node with an empty networkName and all settings NULL
                // produces none.
                driver.execute(null, """
                    |INSERT INTO NetworkEntity (id, protocol, name, color, usePreset, modemPreset, bandwidth, spreadFactor, codingRate, frequency, frequencySlot, txPower, createdAtMs)
                    |SELECT
                    |    'mig25-' || id,
                    |    protocol,
                    |    networkName,
                    |    networkColor,
                    |    usePreset,
                    |    modemPreset,
                    |    bandwidth,
                    |    spreadFactor,
                    |    codingRate,
                    |    frequency,
                    |    frequencySlot,
                    |    txPower,
                    |    0
                    |FROM NodeEntity
                    |WHERE networkName <> ''
                    |   OR networkColor IS NOT NULL
                    |   OR usePreset IS NOT NULL
                    |   OR modemPreset IS NOT NULL
                    |   OR bandwidth IS NOT NULL
                    |   OR spreadFactor IS NOT NULL
                    |   OR codingRate IS NOT NULL
                    |   OR frequency IS NOT NULL
                    |   OR frequencySlot IS NOT NULL
                    |   OR txPower IS NOT NULL
                    """.trimMargin(), 0)

                // The EXISTS test links only nodes whose minted network was actually inserted.
                // Skipped nodes keep a NULL networkId, and step 59 later gives those an
                // 'implicit-' network.
                driver.execute(null, """
                    |UPDATE NodeEntity
                    |SET networkId = 'mig25-' || id
                    |WHERE EXISTS (SELECT 1 FROM NetworkEntity WHERE id = 'mig25-' || NodeEntity.id)
                    """.trimMargin(), 0)
            }
            // Region column; the frequency is cleared where a frequency slot is
            // set.
            if (oldVersion <= 26 && newVersion > 26) {
                // Step 26. region is nullable and starts NULL for every network.
                driver.execute(null, "ALTER TABLE NetworkEntity ADD COLUMN region INTEGER", 0)
                // A positive frequencySlot and an explicit frequency are treated as alternatives:
                // the frequency is cleared when a slot is set. A slot of 0 or NULL leaves the
                // frequency in place.
                driver.execute(null, "UPDATE NetworkEntity SET frequency = NULL WHERE frequencySlot IS NOT NULL AND frequencySlot > 0", 0)
            }
            if (oldVersion <= 27 && newVersion > 27) {
                // Step 27. A NOT NULL text column with an empty default; step 29 moves it into
                // presence.
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN recentChannelUtilization TEXT NOT NULL DEFAULT ''", 0)
            }
            if (oldVersion <= 28 && newVersion > 28) {
                // Step 28. After these drops, step 32's copy into NetworkEntity_new must not name
                // codingRate or txPower.
                driver.execute(null, "ALTER TABLE NetworkEntity DROP COLUMN codingRate", 0)
                driver.execute(null, "ALTER TABLE NetworkEntity DROP COLUMN txPower", 0)
            }
            // ContactEntity is rebuilt keyed off the identity: lowercase
            // hex(publicKey), or 'mt:' plus the lowercase hexUserId when there
            // is no key. Per-network state moves into
            // ContactNetworkPresenceEntity, and child tables are rewritten to
            // the new ids.
            if (oldVersion <= 29 && newVersion > 29) {
                // The new contact table is built beside the old one because its ids change. The
                // old ContactEntity must stay readable until every child table has been remapped
                // from it.
                driver.execute(null, """
                    |CREATE TABLE ContactEntityNew (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    publicKey BLOB,
                    |    hexUserId TEXT NOT NULL DEFAULT '',
                    |    shortName TEXT,
                    |    longName TEXT,
                    |    hardwareModel TEXT,
                    |    role TEXT NOT NULL DEFAULT 'UNKNOWN',
                    |    protocol TEXT NOT NULL,
                    |    isMessagable INTEGER NOT NULL DEFAULT 1,
                    |    positionLat REAL,
                    |    positionLon REAL,
                    |    positionUpdatedMs INTEGER,
                    |    isFavorite INTEGER NOT NULL DEFAULT 0,
                    |    isBlocked INTEGER NOT NULL DEFAULT 0,
                    |    firstSeenMs INTEGER NOT NULL DEFAULT 0,
                    |    lastSeenMs INTEGER NOT NULL DEFAULT 0,
                    |    lastDmNetworkId TEXT REFERENCES NetworkEntity(id) ON DELETE SET NULL,
                    |    lastDmNodeId TEXT REFERENCES NodeEntity(id) ON DELETE SET NULL
                    |)
                    """.trimMargin(), 0)

                // Presence is keyed by (contact, network) and takes over the per-contact columns
                // that steps 13, 14, 18, 21 and 27 added to ContactEntity.
                driver.execute(null, """
                    |CREATE TABLE ContactNetworkPresenceEntity (
                    |    contactId TEXT NOT NULL,
                    |    networkId TEXT NOT NULL,
                    |    lastNodeId TEXT,
                    |    lastSeenMs INTEGER NOT NULL,
                    |    hops INTEGER,
                    |    recentHops TEXT NOT NULL DEFAULT '',
                    |    recentSnr TEXT NOT NULL DEFAULT '',
                    |    recentChannelUtilization TEXT NOT NULL DEFAULT '',
                    |    outboundPath TEXT NOT NULL DEFAULT '',
                    |    outboundPathHashMode INTEGER NOT NULL DEFAULT 0,
                    |    inboundPath TEXT NOT NULL DEFAULT '',
                    |    inboundPathUpdatedMs INTEGER,
                    |    directPacketCount INTEGER NOT NULL DEFAULT 0,
                    |    indirectPacketCount INTEGER NOT NULL DEFAULT 0,
                    |    PRIMARY KEY (contactId, networkId),
                    |    FOREIGN KEY (contactId) REFERENCES ContactEntityNew(id) ON DELETE CASCADE,
                    |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,
                    |    FOREIGN KEY (lastNodeId) REFERENCES NodeEntity(id) ON DELETE SET NULL
                    |)
                    """.trimMargin(), 0)

                // Grouping by the derived id merges old rows that map to the same identity.
                // isFavorite and isBlocked survive if any merged row had them, firstSeenMs becomes
                // the smallest lastSeenMs and lastSeenMs the largest, and the other columns come
                // from one row of the group. Example: two rows with the same key and lastSeenMs
                // 100 and 300 become one contact with firstSeenMs 100 and lastSeenMs 300. Both
                // lastDm references start NULL.
                driver.execute(null, """
                    |INSERT INTO ContactEntityNew (
                    |    id, publicKey, hexUserId, shortName, longName, hardwareModel, role,
                    |    protocol, isMessagable, positionLat, positionLon, positionUpdatedMs,
                    |    isFavorite, isBlocked, firstSeenMs, lastSeenMs, lastDmNetworkId, lastDmNodeId
                    |)
                    |SELECT
                    |    CASE
                    |        WHEN publicKey IS NOT NULL THEN LOWER(HEX(publicKey))
                    |        ELSE 'mt:' || LOWER(hexUserId)
                    |    END AS newId,
                    |    publicKey,
                    |    LOWER(hexUserId),
                    |    shortName,
                    |    longName,
                    |    hardwareModel,
                    |    role,
                    |    protocol,
                    |    isMessagable,
                    |    positionLat,
                    |    positionLon,
                    |    positionUpdatedMs,
                    |    MAX(isFavorite),
                    |    MAX(isBlocked),
                    |    MIN(lastSeenMs),
                    |    MAX(lastSeenMs),
                    |    NULL,
                    |    NULL
                    |FROM ContactEntity
                    |GROUP BY newId
                    """.trimMargin(), 0)

                // Seed presence from the legacy per-contact columns, one row
                // per (new contact id, network) where the contact's node is on
                // a network.
                driver.execute(null, """
                    |INSERT INTO ContactNetworkPresenceEntity (
                    |    contactId, networkId, lastNodeId, lastSeenMs, hops, recentHops, recentSnr,
                    |    recentChannelUtilization, outboundPath, outboundPathHashMode,
                    |    inboundPath, inboundPathUpdatedMs, directPacketCount, indirectPacketCount
                    |)
                    |SELECT
                    |    CASE
                    |        WHEN c.publicKey IS NOT NULL THEN LOWER(HEX(c.publicKey))
                    |        ELSE 'mt:' || LOWER(c.hexUserId)
                    |    END,
                    |    n.networkId,
                    |    c.nodeId,
                    |    MAX(c.lastSeenMs),
                    |    c.hops,
                    |    COALESCE(c.recentHops, ''),
                    |    c.recentSnr,
                    |    c.recentChannelUtilization,
                    |    c.outboundPath,
                    |    c.outboundPathHashMode,
                    |    c.inboundPath,
                    |    c.inboundPathUpdatedMs,
                    |    c.directPacketCount,
                    |    c.indirectPacketCount
                    |FROM ContactEntity c
                    |JOIN NodeEntity n ON n.id = c.nodeId
                    |WHERE n.networkId IS NOT NULL
                    |GROUP BY 1, 2
                    """.trimMargin(), 0)

                // Child tables that reference a contact are rewritten with the
                // same id expression as the backfill above.
                driver.execute(null, """
                    |UPDATE PositionHistoryEntity SET contactId = (
                    |    SELECT CASE
                    |        WHEN old.publicKey IS NOT NULL THEN LOWER(HEX(old.publicKey))
                    |        ELSE 'mt:' || LOWER(old.hexUserId)
                    |    END
                    |    FROM ContactEntity old
                    |    WHERE old.id = PositionHistoryEntity.contactId
                    |    LIMIT 1
                    |) WHERE contactId IN (SELECT id FROM ContactEntity)
                    """.trimMargin(), 0)
                // As with position history, only rows whose contactId matches an old contact are
                // touched. The rest keep their value, and step 83 later deletes them.
                driver.execute(null, """
                    |UPDATE DeviceMetricsHistoryEntity SET contactId = (
                    |    SELECT CASE
                    |        WHEN old.publicKey IS NOT NULL THEN LOWER(HEX(old.publicKey))
                    |        ELSE 'mt:' || LOWER(old.hexUserId)
                    |    END
                    |    FROM ContactEntity old
                    |    WHERE old.id = DeviceMetricsHistoryEntity.contactId
                    |    LIMIT 1
                    |) WHERE contactId IN (SELECT id FROM ContactEntity)
                    """.trimMargin(), 0)
                // Same rewrite for environment history. It must also run before the old
                // ContactEntity is dropped, because the subquery reads it.
                driver.execute(null, """
                    |UPDATE EnvironmentMetricsHistoryEntity SET contactId = (
                    |    SELECT CASE
                    |        WHEN old.publicKey IS NOT NULL THEN LOWER(HEX(old.publicKey))
                    |        ELSE 'mt:' || LOWER(old.hexUserId)
                    |    END
                    |    FROM ContactEntity old
                    |    WHERE old.id = EnvironmentMetricsHistoryEntity.contactId
                    |    LIMIT 1
                    |) WHERE contactId IN (SELECT id FROM ContactEntity)
                    """.trimMargin(), 0)
                // Same rewrite for signal samples. Their networkId and nodeId columns do not exist
                // yet and are not involved.
                driver.execute(null, """
                    |UPDATE SignalSampleEntity SET contactId = (
                    |    SELECT CASE
                    |        WHEN old.publicKey IS NOT NULL THEN LOWER(HEX(old.publicKey))
                    |        ELSE 'mt:' || LOWER(old.hexUserId)
                    |    END
                    |    FROM ContactEntity old
                    |    WHERE old.id = SignalSampleEntity.contactId
                    |    LIMIT 1
                    |) WHERE contactId IN (SELECT id FROM ContactEntity)
                    """.trimMargin(), 0)
                // fromContactId is nullable on activity, so NULLs are excluded explicitly before
                // the IN test.
                driver.execute(null, """
                    |UPDATE ActivityEntity SET fromContactId = (
                    |    SELECT CASE
                    |        WHEN old.publicKey IS NOT NULL THEN LOWER(HEX(old.publicKey))
                    |        ELSE 'mt:' || LOWER(old.hexUserId)
                    |    END
                    |    FROM ContactEntity old
                    |    WHERE old.id = ActivityEntity.fromContactId
                    |    LIMIT 1
                    |) WHERE fromContactId IS NOT NULL AND fromContactId IN (SELECT id FROM ContactEntity)
                    """.trimMargin(), 0)
                // Message senders are rewritten with the same CASE expression, so a sender and the
                // contact row it points to end up with the same derived id.
                driver.execute(null, """
                    |UPDATE MessageEntity SET fromContactId = (
                    |    SELECT CASE
                    |        WHEN old.publicKey IS NOT NULL THEN LOWER(HEX(old.publicKey))
                    |        ELSE 'mt:' || LOWER(old.hexUserId)
                    |    END
                    |    FROM ContactEntity old
                    |    WHERE old.id = MessageEntity.fromContactId
                    |    LIMIT 1
                    |) WHERE fromContactId IN (SELECT id FROM ContactEntity)
                    """.trimMargin(), 0)
                // DM partners get the same treatment. Rows whose partner was cleared by step 17
                // stay NULL.
                driver.execute(null, """
                    |UPDATE MessageEntity SET dmContactId = (
                    |    SELECT CASE
                    |        WHEN old.publicKey IS NOT NULL THEN LOWER(HEX(old.publicKey))
                    |        ELSE 'mt:' || LOWER(old.hexUserId)
                    |    END
                    |    FROM ContactEntity old
                    |    WHERE old.id = MessageEntity.dmContactId
                    |    LIMIT 1
                    |) WHERE dmContactId IS NOT NULL AND dmContactId IN (SELECT id FROM ContactEntity)
                    """.trimMargin(), 0)

                // The old table is dropped only after every rewrite above, all of which read it.
                // The rename gives the new table the old name, and both indexes are rebuilt
                // because DROP TABLE removed the old ones.
                driver.execute(null, "DROP TABLE ContactEntity", 0)
                driver.execute(null, "ALTER TABLE ContactEntityNew RENAME TO ContactEntity", 0)
                driver.execute(null, "CREATE INDEX idx_contact_pubkey ON ContactEntity(publicKey)", 0)
                driver.execute(null, "CREATE INDEX idx_contact_hex ON ContactEntity(hexUserId)", 0)
            }
            // Meshtastic contacts that have a public key: references still in
            // the 'mt:<hexUserId>' form move over to the keyed contact id. A
            // presence row that would collide with an existing one is dropped
            // first.
            if (oldVersion <= 30 && newVersion > 30) {
                // The SET subquery and the EXISTS test use the same match, so a row is rewritten
                // only when a target exists and is never set to NULL. The match compares hexUserId
                // as stored, which step 29 lowercased.
                driver.execute(null, """
                    |UPDATE MessageEntity SET fromContactId = (
                    |    SELECT c.id FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = MessageEntity.fromContactId
                    |    LIMIT 1
                    |) WHERE fromContactId LIKE 'mt:%'
                    |  AND EXISTS (
                    |    SELECT 1 FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = MessageEntity.fromContactId
                    |  )
                    """.trimMargin(), 0)
                // Same move for DM partners that still use the 'mt:' form.
                driver.execute(null, """
                    |UPDATE MessageEntity SET dmContactId = (
                    |    SELECT c.id FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = MessageEntity.dmContactId
                    |    LIMIT 1
                    |) WHERE dmContactId LIKE 'mt:%'
                    |  AND EXISTS (
                    |    SELECT 1 FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = MessageEntity.dmContactId
                    |  )
                    """.trimMargin(), 0)
                // Same move for activity senders.
                driver.execute(null, """
                    |UPDATE ActivityEntity SET fromContactId = (
                    |    SELECT c.id FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = ActivityEntity.fromContactId
                    |    LIMIT 1
                    |) WHERE fromContactId LIKE 'mt:%'
                    |  AND EXISTS (
                    |    SELECT 1 FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = ActivityEntity.fromContactId
                    |  )
                    """.trimMargin(), 0)
                // Same move for position history. Unlike step 70, no colliding rows are removed
                // beforehand here.
                driver.execute(null, """
                    |UPDATE PositionHistoryEntity SET contactId = (
                    |    SELECT c.id FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = PositionHistoryEntity.contactId
                    |    LIMIT 1
                    |) WHERE contactId LIKE 'mt:%'
                    |  AND EXISTS (
                    |    SELECT 1 FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = PositionHistoryEntity.contactId
                    |  )
                    """.trimMargin(), 0)
                // Same move for device metrics history, whose key is its own id, so the rewrite
                // cannot collide.
                driver.execute(null, """
                    |UPDATE DeviceMetricsHistoryEntity SET contactId = (
                    |    SELECT c.id FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = DeviceMetricsHistoryEntity.contactId
                    |    LIMIT 1
                    |) WHERE contactId LIKE 'mt:%'
                    |  AND EXISTS (
                    |    SELECT 1 FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = DeviceMetricsHistoryEntity.contactId
                    |  )
                    """.trimMargin(), 0)
                // Same move for environment history.
                driver.execute(null, """
                    |UPDATE EnvironmentMetricsHistoryEntity SET contactId = (
                    |    SELECT c.id FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = EnvironmentMetricsHistoryEntity.contactId
                    |    LIMIT 1
                    |) WHERE contactId LIKE 'mt:%'
                    |  AND EXISTS (
                    |    SELECT 1 FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = EnvironmentMetricsHistoryEntity.contactId
                    |  )
                    """.trimMargin(), 0)
                // Same move for signal samples.
                driver.execute(null, """
                    |UPDATE SignalSampleEntity SET contactId = (
                    |    SELECT c.id FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = SignalSampleEntity.contactId
                    |    LIMIT 1
                    |) WHERE contactId LIKE 'mt:%'
                    |  AND EXISTS (
                    |    SELECT 1 FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = SignalSampleEntity.contactId
                    |  )
                    """.trimMargin(), 0)
                // Runs before the presence rewrite because presence is keyed by (contactId,
                // networkId). An 'mt:' row whose keyed twin already has a row for the same network
                // would collide, so it is deleted instead of moved.
                driver.execute(null, """
                    |DELETE FROM ContactNetworkPresenceEntity
                    |WHERE contactId LIKE 'mt:%'
                    |  AND EXISTS (
                    |    SELECT 1 FROM ContactEntity c, ContactNetworkPresenceEntity p2
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = ContactNetworkPresenceEntity.contactId
                    |      AND p2.contactId = c.id
                    |      AND p2.networkId = ContactNetworkPresenceEntity.networkId
                    |  )
                    """.trimMargin(), 0)
                // With colliding rows gone, the remaining 'mt:' presence rows can move to the
                // keyed id without violating the primary key.
                driver.execute(null, """
                    |UPDATE ContactNetworkPresenceEntity SET contactId = (
                    |    SELECT c.id FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = ContactNetworkPresenceEntity.contactId
                    |    LIMIT 1
                    |) WHERE contactId LIKE 'mt:%'
                    |  AND EXISTS (
                    |    SELECT 1 FROM ContactEntity c
                    |    WHERE c.protocol = 'MESHTASTIC' AND c.publicKey IS NOT NULL
                    |      AND 'mt:' || c.hexUserId = ContactNetworkPresenceEntity.contactId
                    |  )
                    """.trimMargin(), 0)
            }
            // Channels become a protocol-wide library keyed by
            // (protocol, name, psk); the per-node slots move into
            // ChannelAssignmentEntity.
            if (oldVersion <= 31 && newVersion > 31) {
                // The library table is created under a temporary name because the old
                // ChannelEntity has to be read for both copies below.
                driver.execute(null, """
                    |CREATE TABLE ChannelEntity_new (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    protocol TEXT NOT NULL,
                    |    name TEXT NOT NULL,
                    |    psk BLOB,
                    |    createdMs INTEGER NOT NULL
                    |)
                    """.trimMargin(), 0)
                // The unique index lets INSERT OR IGNORE below skip a second copy of the same
                // non-NULL identity.
                driver.execute(null, "CREATE UNIQUE INDEX idx_channel_identity ON ChannelEntity_new(protocol, name, psk)", 0)
                // Assignments carry isMuted at this stage. Step 49 derives notificationLevel from
                // it, and step 59 drops it.
                driver.execute(null, """
                    |CREATE TABLE ChannelAssignmentEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    nodeId TEXT NOT NULL,
                    |    channelId TEXT NOT NULL,
                    |    slotIndex INTEGER NOT NULL,
                    |    isMuted INTEGER NOT NULL DEFAULT 0,
                    |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE,
                    |    FOREIGN KEY (channelId) REFERENCES ChannelEntity_new(id)
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE UNIQUE INDEX idx_assignment_slot ON ChannelAssignmentEntity(nodeId, slotIndex)", 0)
                driver.execute(null, "CREATE INDEX idx_assignment_channel ON ChannelAssignmentEntity(channelId)", 0)
                // Partial index over unmuted assignments. It disappears when step 59 rebuilds the
                // table and is not recreated.
                driver.execute(null, "CREATE INDEX idx_assignment_unmuted ON ChannelAssignmentEntity(isMuted) WHERE isMuted = 0", 0)
                // Library ids are 32 lowercase hex characters made from 16 random bytes. GROUP BY
                // folds rows with equal protocol, name and psk into one entry, including rows
                // whose psk is NULL, which the unique index alone would not merge. createdMs is
                // the migration time in milliseconds.
                driver.execute(null, "INSERT OR IGNORE INTO ChannelEntity_new (id, protocol, name, psk, createdMs)\nSELECT\n    lower(hex(randomblob(16))),\n    n.protocol,\n    c.name,\n    c.psk,\n    -- Use the earliest-known timestamp for createdMs. We don't have one\n    -- on the old row; the next-best is the migration time itself, which\n    -- maps to \"library entry first seen now\" \u2014 fine for ordering and\n    -- diagnostics.\n    strftime('%s', 'now') * 1000\nFROM ChannelEntity c\nJOIN NodeEntity n ON n.id = c.nodeId\nGROUP BY n.protocol, c.name, c.psk", 0)
                // Each old channel row becomes an assignment that keeps the old row's id, so
                // messages and activity whose channelId held that id now name an assignment; step
                // 59 relies on this. The psk test treats two NULLs as equal, which a plain = would
                // not. Rows whose node no longer exists are dropped by the inner joins.
                driver.execute(null, """
                    |INSERT INTO ChannelAssignmentEntity (id, nodeId, channelId, slotIndex, isMuted)
                    |SELECT
                    |    c.id,
                    |    c.nodeId,
                    |    lib.id,
                    |    c.channelIndex,
                    |    c.isMuted
                    |FROM ChannelEntity c
                    |JOIN NodeEntity n ON n.id = c.nodeId
                    |JOIN ChannelEntity_new lib
                    |    ON lib.protocol = n.protocol
                    |   AND lib.name = c.name
                    |   AND (
                    |       (lib.psk IS NULL AND c.psk IS NULL)
                    |       OR lib.psk = c.psk
                    |   )
                    """.trimMargin(), 0)
                // The old table is dropped after both inserts, which read it, and the library then
                // takes the ChannelEntity name.
                driver.execute(null, "DROP TABLE ChannelEntity", 0)
                driver.execute(null, "ALTER TABLE ChannelEntity_new RENAME TO ChannelEntity", 0)
            }
            // NetworkEntity drops usePreset/modemPreset: preset-based
            // Meshtastic networks get explicit bandwidth, spread factor and
            // public channel values instead.
            if (oldVersion <= 32 && newVersion > 32) {
                driver.execute(null, """
                    |CREATE TABLE NetworkEntity_new (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    protocol TEXT NOT NULL,
                    |    name TEXT NOT NULL DEFAULT '',
                    |    color INTEGER,
                    |    bandwidth INTEGER,
                    |    spreadFactor INTEGER,
                    |    frequency REAL,
                    |    frequencySlot INTEGER,
                    |    region INTEGER,
                    |    publicChannelName TEXT NOT NULL DEFAULT '',
                    |    publicChannelPsk BLOB,
                    |    publicChannelSlotIndex INTEGER NOT NULL DEFAULT 0,
                    |    createdAtMs INTEGER NOT NULL
                    |)
                    """.trimMargin(), 0)
                // COALESCE keeps any explicit value; only a NULL bandwidth or spreadFactor on a
                // preset-based 'MESHTASTIC' network is filled in from modemPreset. Example:
                // usePreset 1 and modemPreset 3 with both fields NULL give bandwidth 250,
                // spreadFactor 10 and publicChannelName 'MediumSlow'; modemPreset 8 gives 500 and
                // 7. Non-preset rows get an empty channel name and a NULL psk. Values are still in
                // pre-step-34 units, which step 34 scales.
                driver.execute(null, """
                    |INSERT INTO NetworkEntity_new (
                    |    id, protocol, name, color,
                    |    bandwidth, spreadFactor, frequency, frequencySlot, region,
                    |    publicChannelName, publicChannelPsk, publicChannelSlotIndex,
                    |    createdAtMs
                    |)
                    |SELECT
                    |    id, protocol, name, color,
                    |    COALESCE(bandwidth, CASE
                    |        WHEN protocol = 'MESHTASTIC' AND usePreset = 1 THEN
                    |            CASE modemPreset
                    |                WHEN 1 THEN 125  WHEN 7 THEN 125
                    |                WHEN 8 THEN 500  WHEN 9 THEN 500
                    |                ELSE 250
                    |            END
                    |        ELSE bandwidth
                    |    END) AS bandwidth,
                    |    COALESCE(spreadFactor, CASE
                    |        WHEN protocol = 'MESHTASTIC' AND usePreset = 1 THEN
                    |            CASE modemPreset
                    |                WHEN 1 THEN 12
                    |                WHEN 3 THEN 10
                    |                WHEN 4 THEN 9
                    |                WHEN 5 THEN 8
                    |                WHEN 6 THEN 7  WHEN 8 THEN 7
                    |                ELSE 11
                    |            END
                    |        ELSE spreadFactor
                    |    END) AS spreadFactor,
                    |    frequency,
                    |    frequencySlot,
                    |    region,
                    |    CASE
                    |        WHEN protocol = 'MESHTASTIC' AND usePreset = 1 THEN
                    |            CASE modemPreset
                    |                WHEN 0 THEN 'LongFast'
                    |                WHEN 1 THEN 'LongSlow'
                    |                WHEN 2 THEN 'VeryLongSlow'
                    |                WHEN 3 THEN 'MediumSlow'
                    |                WHEN 4 THEN 'MediumFast'
                    |                WHEN 5 THEN 'ShortSlow'
                    |                WHEN 6 THEN 'ShortFast'
                    |                WHEN 7 THEN 'LongModerate'
                    |                WHEN 8 THEN 'ShortTurbo'
                    |                WHEN 9 THEN 'LongTurbo'
                    |                ELSE ''
                    |            END
                    |        ELSE ''
                    |    END AS publicChannelName,
                    |    CASE
                    |        WHEN protocol = 'MESHTASTIC' AND usePreset = 1 THEN x'01'
                    |        ELSE NULL
                    |    END AS publicChannelPsk,
                    |    0 AS publicChannelSlotIndex,
                    |    createdAtMs
                    |FROM NetworkEntity
                    """.trimMargin(), 0)
                // The network index is rebuilt after the rename because dropping the old table
                // removed it.
                driver.execute(null, "DROP TABLE NetworkEntity", 0)
                driver.execute(null, "ALTER TABLE NetworkEntity_new RENAME TO NetworkEntity", 0)
                driver.execute(null, "CREATE INDEX idx_network_protocol ON NetworkEntity(protocol)", 0)
                // Every existing node starts with radioTakeoverAcknowledged 0.
                driver.execute(null, "ALTER TABLE NodeEntity ADD COLUMN radioTakeoverAcknowledged INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 33 && newVersion > 33) {
                // Step 33. community defaults to the empty string, which is what the seeding in
                // step 37 overwrites for its own rows.
                driver.execute(null, "ALTER TABLE NetworkEntity ADD COLUMN community TEXT NOT NULL DEFAULT ''", 0)
            }
            // Bandwidth moves from kHz to Hz and frequency from MHz (REAL) to
            // integer Hz, on both networks and nodes.
            if (oldVersion <= 34 && newVersion > 34) {
                // The table is rebuilt because SQLite cannot change a column's declared type in
                // place; frequency moves from REAL to INTEGER.
                driver.execute(null, """
                    |CREATE TABLE NetworkEntity_new (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    protocol TEXT NOT NULL,
                    |    name TEXT NOT NULL DEFAULT '',
                    |    color INTEGER,
                    |    bandwidth INTEGER,
                    |    spreadFactor INTEGER,
                    |    frequency INTEGER,
                    |    frequencySlot INTEGER,
                    |    region INTEGER,
                    |    publicChannelName TEXT NOT NULL DEFAULT '',
                    |    publicChannelPsk BLOB,
                    |    publicChannelSlotIndex INTEGER NOT NULL DEFAULT 0,
                    |    createdAtMs INTEGER NOT NULL,
                    |    community TEXT NOT NULL DEFAULT ''
                    |)
                    """.trimMargin(), 0)
                // Example: bandwidth 125 becomes 125000 and frequency 906.875 becomes 906875000,
                // while NULL stays NULL. The conversion happens during the copy into the
                // integer-typed table.
                driver.execute(null, "INSERT INTO NetworkEntity_new (\n    id, protocol, name, color,\n    bandwidth, spreadFactor, frequency, frequencySlot, region,\n    publicChannelName, publicChannelPsk, publicChannelSlotIndex,\n    createdAtMs, community\n)\nSELECT\n    id, protocol, name, color,\n    CASE WHEN bandwidth IS NULL THEN NULL ELSE bandwidth * 1000 END,\n    spreadFactor,\n    -- ROUND so 913.875 \u00d7 1e6 lands at exactly 913_875_000, immune to\n    -- float\u2192integer truncation.\n    CASE WHEN frequency IS NULL THEN NULL ELSE CAST(ROUND(frequency * 1000000.0) AS INTEGER) END,\n    frequencySlot, region,\n    publicChannelName, publicChannelPsk, publicChannelSlotIndex,\n    createdAtMs, community\nFROM NetworkEntity", 0)
                driver.execute(null, "DROP TABLE NetworkEntity", 0)
                driver.execute(null, "ALTER TABLE NetworkEntity_new RENAME TO NetworkEntity", 0)
                driver.execute(null, "CREATE INDEX idx_network_protocol ON NetworkEntity(protocol)", 0)
                // NodeEntity is rebuilt the same way. It still carries networkName and
                // networkColor, which step 35 removes.
                driver.execute(null, """
                    |CREATE TABLE NodeEntity_new (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    protocol TEXT NOT NULL,
                    |    connectionType TEXT NOT NULL,
                    |    connectionParamsJson TEXT NOT NULL,
                    |    displayName TEXT NOT NULL,
                    |    shortName TEXT NOT NULL DEFAULT '',
                    |    longName TEXT NOT NULL DEFAULT '',
                    |    role TEXT NOT NULL DEFAULT '',
                    |    hexId TEXT NOT NULL DEFAULT '',
                    |    slotIndex INTEGER NOT NULL,
                    |    connectionStateJson TEXT NOT NULL DEFAULT '{"type":"Disconnected"}',
                    |    userExplicitlyDisconnected INTEGER NOT NULL DEFAULT 0,
                    |    usePreset INTEGER,
                    |    modemPreset INTEGER,
                    |    txEnabled INTEGER,
                    |    txPower INTEGER,
                    |    bandwidth INTEGER,
                    |    spreadFactor INTEGER,
                    |    codingRate INTEGER,
                    |    frequencySlot INTEGER,
                    |    frequency INTEGER,
                    |    networkName TEXT NOT NULL DEFAULT '',
                    |    networkColor INTEGER,
                    |    networkId TEXT REFERENCES NetworkEntity(id) ON DELETE SET NULL,
                    |    radioTakeoverAcknowledged INTEGER NOT NULL DEFAULT 0
                    |)
                    """.trimMargin(), 0)
                // A positional INSERT with no column list: the SELECT must name every column of
                // NodeEntity_new in declaration order. Shifting one column would silently move
                // values into the wrong fields.
                driver.execute(null, """
                    |INSERT INTO NodeEntity_new
                    |SELECT
                    |    id, protocol, connectionType, connectionParamsJson, displayName,
                    |    shortName, longName, role, hexId, slotIndex,
                    |    connectionStateJson, userExplicitlyDisconnected,
                    |    usePreset, modemPreset, txEnabled, txPower,
                    |    CASE WHEN bandwidth IS NULL THEN NULL ELSE bandwidth * 1000 END,
                    |    spreadFactor, codingRate, frequencySlot,
                    |    CASE WHEN frequency IS NULL THEN NULL ELSE CAST(ROUND(frequency * 1000000.0) AS INTEGER) END,
                    |    networkName, networkColor, networkId, radioTakeoverAcknowledged
                    |FROM NodeEntity
                    """.trimMargin(), 0)
                // The old node table is dropped only after the copy. NodeEntity had no indexes of
                // its own to rebuild.
                driver.execute(null, "DROP TABLE NodeEntity", 0)
                driver.execute(null, "ALTER TABLE NodeEntity_new RENAME TO NodeEntity", 0)
            }
            // NodeEntity drops networkName and networkColor.
            if (oldVersion <= 35 && newVersion > 35) {
                driver.execute(null, """
                    |CREATE TABLE NodeEntity_new (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    protocol TEXT NOT NULL,
                    |    connectionType TEXT NOT NULL,
                    |    connectionParamsJson TEXT NOT NULL,
                    |    displayName TEXT NOT NULL,
                    |    shortName TEXT NOT NULL DEFAULT '',
                    |    longName TEXT NOT NULL DEFAULT '',
                    |    role TEXT NOT NULL DEFAULT '',
                    |    hexId TEXT NOT NULL DEFAULT '',
                    |    slotIndex INTEGER NOT NULL,
                    |    connectionStateJson TEXT NOT NULL DEFAULT '{"type":"Disconnected"}',
                    |    userExplicitlyDisconnected INTEGER NOT NULL DEFAULT 0,
                    |    usePreset INTEGER,
                    |    modemPreset INTEGER,
                    |    txEnabled INTEGER,
                    |    txPower INTEGER,
                    |    bandwidth INTEGER,
                    |    spreadFactor INTEGER,
                    |    codingRate INTEGER,
                    |    frequencySlot INTEGER,
                    |    frequency INTEGER,
                    |    networkId TEXT REFERENCES NetworkEntity(id) ON DELETE SET NULL,
                    |    radioTakeoverAcknowledged INTEGER NOT NULL DEFAULT 0
                    |)
                    """.trimMargin(), 0)
                // Positional again: the SELECT order must match NodeEntity_new exactly, now
                // without the two network columns.
                driver.execute(null, """
                    |INSERT INTO NodeEntity_new
                    |SELECT
                    |    id, protocol, connectionType, connectionParamsJson, displayName,
                    |    shortName, longName, role, hexId, slotIndex,
                    |    connectionStateJson, userExplicitlyDisconnected,
                    |    usePreset, modemPreset, txEnabled, txPower,
                    |    bandwidth, spreadFactor, codingRate, frequencySlot, frequency,
                    |    networkId, radioTakeoverAcknowledged
                    |FROM NodeEntity
                    """.trimMargin(), 0)
                // The rebuilt table replaces the old one under its original name.
                driver.execute(null, "DROP TABLE NodeEntity", 0)
                driver.execute(null, "ALTER TABLE NodeEntity_new RENAME TO NodeEntity", 0)
            }
            if (oldVersion <= 36 && newVersion > 36) {
                // Step 36 creates identities with name and shortName only; step 80 adds protocol.
                driver.execute(null, """
                    |CREATE TABLE IdentityEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    name TEXT NOT NULL DEFAULT '',
                    |    shortName TEXT NOT NULL DEFAULT '',
                    |    publicKey BLOB,
                    |    privateKey BLOB NOT NULL,
                    |    createdAtMs INTEGER NOT NULL,
                    |    updatedAtMs INTEGER NOT NULL
                    |)
                    """.trimMargin(), 0)
                // Unique from the start, so identities are deduplicated by private key.
                driver.execute(null, "CREATE UNIQUE INDEX idx_identity_private_key ON IdentityEntity(privateKey)", 0)
                driver.execute(null, "CREATE INDEX idx_identity_public_key ON IdentityEntity(publicKey)", 0)
            }
            // Seeds two community networks.
            if (oldVersion <= 37 && newVersion > 37) {
                // INSERT OR IGNORE with fixed ids makes the seeding a no-op for any id that
                // already exists. Bandwidth and frequency are in Hz because step 34 has already
                // run. createdAtMs is the migration time in milliseconds.
                driver.execute(null, """
                    |INSERT OR IGNORE INTO NetworkEntity (
                    |    id, protocol, name, color, bandwidth, spreadFactor, frequency,
                    |    frequencySlot, region, publicChannelName, publicChannelPsk,
                    |    publicChannelSlotIndex, createdAtMs, community
                    |) VALUES (
                    |    'seed-nyme-sh-ms48', 'MESHTASTIC', 'MS48', -39936, 250000, 10, 913875000,
                    |    NULL, NULL, 'MediumSlow', X'01', 0,
                    |    (strftime('%s', 'now') * 1000), 'nyme.sh'
                    |), (
                    |    'seed-nyme-sh-lf20', 'MESHTASTIC', 'LF20', -16727449, 250000, 11, 906875000,
                    |    NULL, NULL, 'LongFast', X'01', 0,
                    |    (strftime('%s', 'now') * 1000), 'nyme.sh'
                    |)
                    """.trimMargin(), 0)
            }
            // Unnamed networks with the same radio settings as the seeded
            // community networks take over their name, color and channel.
            if (oldVersion <= 38 && newVersion > 38) {
                // The match uses exact integer Hz values, so a network whose frequency differs by
                // even 1 Hz stays unnamed. Only rows with an empty name change.
                driver.execute(null, """
                    |UPDATE NetworkEntity
                    |SET name = 'MS48', community = 'nyme.sh', color = -39936, publicChannelName = 'MediumSlow', publicChannelPsk = X'01'
                    |WHERE protocol = 'MESHTASTIC'
                    |  AND name = ''
                    |  AND bandwidth = 250000
                    |  AND spreadFactor = 10
                    |  AND frequency = 913875000
                    """.trimMargin(), 0)
                // Same takeover for the second seeded setting. A network that matches neither
                // keeps its empty name.
                driver.execute(null, """
                    |UPDATE NetworkEntity
                    |SET name = 'LF20', community = 'nyme.sh', color = -16727449, publicChannelName = 'LongFast', publicChannelPsk = X'01'
                    |WHERE protocol = 'MESHTASTIC'
                    |  AND name = ''
                    |  AND bandwidth = 250000
                    |  AND spreadFactor = 11
                    |  AND frequency = 906875000
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 39 && newVersion > 39) {
                // Step 39. An empty string marks an unknown firmware version for existing nodes.
                driver.execute(null, "ALTER TABLE NodeEntity ADD COLUMN firmwareVersion TEXT NOT NULL DEFAULT ''", 0)
            }
            if (oldVersion <= 40 && newVersion > 40) {
                // Step 40. Starts empty for every assignment; step 41 backfills it.
                driver.execute(null, "ALTER TABLE ChannelAssignmentEntity ADD COLUMN deviceReportedName TEXT NOT NULL DEFAULT ''", 0)
            }
            // Backfill the device-reported name from the library channel name.
            if (oldVersion <= 41 && newVersion > 41) {
                // The scalar subquery appears twice: once for the value, and once to skip
                // assignments whose channel is missing. Without that test, those rows would be set
                // to NULL, which the NOT NULL column rejects.
                driver.execute(null, """
                    |UPDATE ChannelAssignmentEntity
                    |SET deviceReportedName = (
                    |    SELECT name FROM ChannelEntity WHERE ChannelEntity.id = ChannelAssignmentEntity.channelId
                    |)
                    |WHERE deviceReportedName = ''
                    |  AND (
                    |    SELECT name FROM ChannelEntity WHERE ChannelEntity.id = ChannelAssignmentEntity.channelId
                    |  ) IS NOT NULL
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 42 && newVersion > 42) {
                // Step 42. sendError stays NULL for existing messages.
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN sendError TEXT", 0)
            }
            if (oldVersion <= 43 && newVersion > 43) {
                // Step 43. Starts at 0; step 74 sets it to 1 for traceroutes.
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN isDirectedToUser INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 44 && newVersion > 44) {
                // Step 44. Every existing node starts with the flag off.
                driver.execute(null, "ALTER TABLE NodeEntity ADD COLUMN phoneProvidesPosition INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 45 && newVersion > 45) {
                // Step 45. The three fixed-position columns are nullable, so a node has no fixed
                // position until all three are written.
                driver.execute(null, "ALTER TABLE NodeEntity ADD COLUMN fixedLatitudeE7 INTEGER", 0)
                driver.execute(null, "ALTER TABLE NodeEntity ADD COLUMN fixedLongitudeE7 INTEGER", 0)
                driver.execute(null, "ALTER TABLE NodeEntity ADD COLUMN fixedAltitudeMeters INTEGER", 0)
            }
            if (oldVersion <= 46 && newVersion > 46) {
                // Step 46. relaysJson stays NULL for existing activity.
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN relaysJson TEXT", 0)
            }
            if (oldVersion <= 47 && newVersion > 47) {
                // Step 47. routeBackPathsJson stays NULL for existing activity.
                driver.execute(null, "ALTER TABLE ActivityEntity ADD COLUMN routeBackPathsJson TEXT", 0)
            }
            if (oldVersion <= 48 && newVersion > 48) {
                // Step 48. hopStart on messages starts NULL.
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN hopStart INTEGER", 0)
            }
            // Notification level per assignment; muted assignments map to
            // level 3.
            if (oldVersion <= 49 && newVersion > 49) {
                // If both steps 49 and 50 run, an unmuted assignment ends at level 1 and a muted
                // one at level 3.
                driver.execute(null, "ALTER TABLE ChannelAssignmentEntity ADD COLUMN notificationLevel INTEGER NOT NULL DEFAULT 0", 0)
                driver.execute(null, "UPDATE ChannelAssignmentEntity SET notificationLevel = 3 WHERE isMuted = 1", 0)
            }
            if (oldVersion <= 50 && newVersion > 50) {
                // Every remaining level 0 becomes 1, so no assignment reaches step 59 at level 0.
                // Step 59 takes the minimum level per network and channel.
                driver.execute(null, "UPDATE ChannelAssignmentEntity SET notificationLevel = 1 WHERE notificationLevel = 0", 0)
            }
            // Drop rows stamped more than five minutes in the future.
            if (oldVersion <= 51 && newVersion > 51) {
                // The cutoff is computed from the wall clock: now in whole seconds, times 1000,
                // plus 300000 ms. Example: at now = 1000 s the cutoff is 1300000 ms, and a row
                // stamped 1300001 is deleted.
                driver.execute(null, """
                    |DELETE FROM MessageEntity
                    |WHERE timestampMs > CAST(strftime('%s', 'now') AS INTEGER) * 1000 + 300000
                    """.trimMargin(), 0)
                // The same cutoff applied to activity.
                driver.execute(null, """
                    |DELETE FROM ActivityEntity
                    |WHERE timestampMs > CAST(strftime('%s', 'now') AS INTEGER) * 1000 + 300000
                    """.trimMargin(), 0)
                // The same cutoff applied to signal samples.
                driver.execute(null, """
                    |DELETE FROM SignalSampleEntity
                    |WHERE timestampMs > CAST(strftime('%s', 'now') AS INTEGER) * 1000 + 300000
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 52 && newVersion > 52) {
                // directRssiEwma starts NULL, which steps 82 and 92 treat as no data.
                driver.execute(null, "ALTER TABLE ContactNetworkPresenceEntity ADD COLUMN directRssiEwma REAL", 0)
                // Keyed by network and relay byte only; step 56 replaces this table with one that
                // is also keyed by node.
                driver.execute(null, """
                    |CREATE TABLE RelayByteFingerprintEntity (
                    |    networkId TEXT NOT NULL,
                    |    relayByte TEXT NOT NULL,
                    |    sampleCount INTEGER NOT NULL DEFAULT 0,
                    |    rssiMean REAL,
                    |    rssiVar REAL NOT NULL DEFAULT 0,
                    |    snrMean REAL,
                    |    updatedMs INTEGER NOT NULL,
                    |    PRIMARY KEY (networkId, relayByte),
                    |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_relay_fingerprint_network ON RelayByteFingerprintEntity(networkId)", 0)
            }
            if (oldVersion <= 53 && newVersion > 53) {
                // A 0/1 flag at this stage; step 73 replaces it with neighborConfirmedMs.
                driver.execute(null, "ALTER TABLE ContactNetworkPresenceEntity ADD COLUMN neighborConfirmed INTEGER NOT NULL DEFAULT 0", 0)
                // Edges are stored as unordered pairs nodeHexA and nodeHexB; step 71 turns each
                // one into two directed rows.
                driver.execute(null, """
                    |CREATE TABLE NeighborEdgeEntity (
                    |    networkId TEXT NOT NULL,
                    |    nodeHexA TEXT NOT NULL,
                    |    nodeHexB TEXT NOT NULL,
                    |    lastSeenMs INTEGER NOT NULL,
                    |    PRIMARY KEY (networkId, nodeHexA, nodeHexB),
                    |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_neighbor_edge_network ON NeighborEdgeEntity(networkId)", 0)
                driver.execute(null, "CREATE INDEX idx_neighbor_edge_a ON NeighborEdgeEntity(networkId, nodeHexA)", 0)
                driver.execute(null, "CREATE INDEX idx_neighbor_edge_b ON NeighborEdgeEntity(networkId, nodeHexB)", 0)
            }
            if (oldVersion <= 54 && newVersion > 54) {
                // Step 54. A NOT NULL flag with default 0 for every existing message.
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN viaMqtt INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 55 && newVersion > 55) {
                // Step 55. Starts at 0 for every node.
                driver.execute(null, "ALTER TABLE NodeEntity ADD COLUMN meshcoreContactsSince INTEGER NOT NULL DEFAULT 0", 0)
            }
            // Relay fingerprints are recreated empty, keyed per node as well.
            if (oldVersion <= 56 && newVersion > 56) {
                // IF EXISTS tolerates a missing index. DROP TABLE would remove the index anyway,
                // but it is named here first.
                driver.execute(null, "DROP INDEX IF EXISTS idx_relay_fingerprint_network", 0)
                driver.execute(null, "DROP TABLE RelayByteFingerprintEntity", 0)
                // The recreated table adds nodeId to both the key and the foreign keys, so a
                // node's samples cascade with it.
                driver.execute(null, "CREATE TABLE RelayByteFingerprintEntity (\n    networkId TEXT NOT NULL,\n    nodeId TEXT NOT NULL,\n    relayByte TEXT NOT NULL,       -- 2-char lowercase hex, e.g. \"a0\"\n    sampleCount INTEGER NOT NULL DEFAULT 0,\n    rssiMean REAL,\n    rssiVar REAL NOT NULL DEFAULT 0,\n    snrMean REAL,\n    updatedMs INTEGER NOT NULL,\n    PRIMARY KEY (networkId, nodeId, relayByte),\n    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,\n    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE\n)", 0)
            }
            if (oldVersion <= 57 && newVersion > 57) {
                // Step 57. Both flags start at 0: messages as unsigned and contacts as not signing
                // packets.
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN xeddsaSigned INTEGER NOT NULL DEFAULT 0", 0)
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN signsPackets INTEGER NOT NULL DEFAULT 0", 0)
            }
            // A 62000 Hz bandwidth becomes 62500; MeshCore frequencies snap to
            // the nearest 1 kHz.
            if (oldVersion <= 58 && newVersion > 58) {
                // Networks and nodes are both updated, so their bandwidth values stay comparable.
                driver.execute(null, "UPDATE NetworkEntity SET bandwidth = 62500 WHERE bandwidth = 62000", 0)
                driver.execute(null, "UPDATE NodeEntity SET bandwidth = 62500 WHERE bandwidth = 62000", 0)
                // Integer rounding to the nearest 1000, with halves rounding up: 906874600 gives
                // (906875100 / 1000) * 1000 = 906875000, and 906875500 gives 906876000. Only
                // 'MESHCORE' rows with a positive frequency change.
                driver.execute(null, """
                    |UPDATE NetworkEntity
                    |SET frequency = ((frequency + 500) / 1000) * 1000
                    |WHERE protocol = 'MESHCORE' AND frequency IS NOT NULL AND frequency > 0
                    """.trimMargin(), 0)
                // The same rounding applied to nodes, so a node and its network keep matching
                // values.
                driver.execute(null, """
                    |UPDATE NodeEntity
                    |SET frequency = ((frequency + 500) / 1000) * 1000
                    |WHERE protocol = 'MESHCORE' AND frequency IS NOT NULL AND frequency > 0
                    """.trimMargin(), 0)
            }
            // Channels attach to networks. Nodes without a network get an
            // implicit one, notification settings move from the assignments to
            // NetworkChannelEntity, and message/activity channel ids become
            // 'nc:<networkId>:<channelId>'.
            if (oldVersion <= 59 && newVersion > 59) {
                // Links carry the notification settings that previously lived on each assignment.
                driver.execute(null, """
                    |CREATE TABLE NetworkChannelEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    networkId TEXT NOT NULL REFERENCES NetworkEntity(id) ON DELETE CASCADE,
                    |    channelId TEXT NOT NULL REFERENCES ChannelEntity(id),
                    |    notificationLevel INTEGER NOT NULL DEFAULT 0,
                    |    isMuted INTEGER NOT NULL DEFAULT 0,
                    |    createdMs INTEGER NOT NULL DEFAULT 0
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE UNIQUE INDEX idx_network_channel_pair ON NetworkChannelEntity(networkId, channelId)", 0)
                driver.execute(null, "CREATE INDEX idx_network_channel_unmuted ON NetworkChannelEntity(isMuted) WHERE isMuted = 0", 0)
                // Key-value table with no seed rows.
                driver.execute(null, """
                    |CREATE TABLE AppStateEntity (
                    |    key TEXT NOT NULL PRIMARY KEY,
                    |    value TEXT NOT NULL
                    |)
                    """.trimMargin(), 0)
                // Creates one network per node that still has none, with id 'implicit-' plus the
                // node id and the node's radio settings but an empty name. These unnamed networks
                // are what step 62 deletes when nothing uses them.
                driver.execute(null, """
                    |INSERT INTO NetworkEntity (id, protocol, name, color, bandwidth, spreadFactor, frequency,
                    |    frequencySlot, region, publicChannelName, publicChannelPsk, publicChannelSlotIndex, createdAtMs, community)
                    |SELECT 'implicit-' || n.id, n.protocol, '', NULL, n.bandwidth, n.spreadFactor, n.frequency,
                    |    n.frequencySlot, NULL, '', NULL, 0, CAST(strftime('%s','now') AS INTEGER) * 1000, ''
                    |FROM NodeEntity n WHERE n.networkId IS NULL
                    """.trimMargin(), 0)
                // Must run before the link insert and the channel rewrites: 'nc:' || NULL yields
                // NULL, so a node left without a network would produce NULL keys.
                driver.execute(null, "UPDATE NodeEntity SET networkId = 'implicit-' || id WHERE networkId IS NULL", 0)
                // One link per (network, channel), aggregated across the nodes on that network.
                // The lowest notificationLevel wins, and the link is muted only when that lowest
                // level is 3. Example: two nodes on one network with levels 1 and 3 for a channel
                // give one unmuted link at level 1. INSERT OR IGNORE skips ids that already exist.
                driver.execute(null, """
                    |INSERT OR IGNORE INTO NetworkChannelEntity (id, networkId, channelId, notificationLevel, isMuted, createdMs)
                    |SELECT 'nc:' || n.networkId || ':' || ca.channelId, n.networkId, ca.channelId,
                    |    MIN(ca.notificationLevel),
                    |    CASE WHEN MIN(ca.notificationLevel) = 3 THEN 1 ELSE 0 END,
                    |    CAST(strftime('%s','now') AS INTEGER) * 1000
                    |FROM ChannelAssignmentEntity ca JOIN NodeEntity n ON n.id = ca.nodeId
                    |WHERE n.networkId IS NOT NULL
                    |GROUP BY n.networkId, ca.channelId
                    """.trimMargin(), 0)
                // channelId values that hold an assignment id, the old channel row id kept by step
                // 31, become link keys. Values that match no assignment stay as they were.
                driver.execute(null, """
                    |UPDATE MessageEntity SET channelId = (
                    |    SELECT 'nc:' || n.networkId || ':' || ca.channelId
                    |    FROM ChannelAssignmentEntity ca JOIN NodeEntity n ON n.id = ca.nodeId
                    |    WHERE ca.id = MessageEntity.channelId)
                    |WHERE channelId IS NOT NULL
                    |  AND channelId IN (SELECT id FROM ChannelAssignmentEntity)
                    """.trimMargin(), 0)
                // The same rewrite for activity rows.
                driver.execute(null, """
                    |UPDATE ActivityEntity SET channelId = (
                    |    SELECT 'nc:' || n.networkId || ':' || ca.channelId
                    |    FROM ChannelAssignmentEntity ca JOIN NodeEntity n ON n.id = ca.nodeId
                    |    WHERE ca.id = ActivityEntity.channelId)
                    |WHERE channelId IS NOT NULL
                    |  AND channelId IN (SELECT id FROM ChannelAssignmentEntity)
                    """.trimMargin(), 0)
                // Rebuilt to drop isMuted and notificationLevel, which now live on
                // NetworkChannelEntity. ids, slots and reported names are copied unchanged.
                driver.execute(null, """
                    |CREATE TABLE ChannelAssignmentEntity_new (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    nodeId TEXT NOT NULL,
                    |    channelId TEXT NOT NULL,
                    |    slotIndex INTEGER NOT NULL,
                    |    deviceReportedName TEXT NOT NULL DEFAULT '',
                    |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE,
                    |    FOREIGN KEY (channelId) REFERENCES ChannelEntity(id)
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, """
                    |INSERT INTO ChannelAssignmentEntity_new (id, nodeId, channelId, slotIndex, deviceReportedName)
                    |SELECT id, nodeId, channelId, slotIndex, deviceReportedName FROM ChannelAssignmentEntity
                    """.trimMargin(), 0)
                // Dropping the old table also drops idx_assignment_unmuted, which is not
                // recreated. The two remaining indexes are rebuilt on the renamed table.
                driver.execute(null, "DROP TABLE ChannelAssignmentEntity", 0)
                driver.execute(null, "ALTER TABLE ChannelAssignmentEntity_new RENAME TO ChannelAssignmentEntity", 0)
                driver.execute(null, "CREATE UNIQUE INDEX idx_assignment_slot ON ChannelAssignmentEntity(nodeId, slotIndex)", 0)
                driver.execute(null, "CREATE INDEX idx_assignment_channel ON ChannelAssignmentEntity(channelId)", 0)
            }
            if (oldVersion <= 60 && newVersion > 60) {
                // Existing samples keep NULL networkId and nodeId; only samples written later
                // carry them.
                driver.execute(null, "ALTER TABLE SignalSampleEntity ADD COLUMN networkId TEXT", 0)
                driver.execute(null, "ALTER TABLE SignalSampleEntity ADD COLUMN nodeId TEXT", 0)
                driver.execute(null, "CREATE INDEX idx_signal_sample_network ON SignalSampleEntity(networkId, timestampMs DESC)", 0)
            }
            if (oldVersion <= 61 && newVersion > 61) {
                // Partial index over unread inbound messages, keyed by channel.
                driver.execute(null, """
                    |CREATE INDEX idx_message_unread_channel ON MessageEntity(channelId)
                    |WHERE isRead = 0 AND isOutgoing = 0
                    """.trimMargin(), 0)
                // ActivityEntity has no foreign key to NodeEntity, so rows of deleted nodes are
                // removed here.
                driver.execute(null, "DELETE FROM ActivityEntity WHERE nodeId NOT IN (SELECT id FROM NodeEntity)", 0)
            }
            // Drop duplicate inbound channel messages, then unnamed networks
            // that no node or channel uses, together with their data.
            if (oldVersion <= 62 && newVersion > 62) {
                // Duplicates are inbound rows in the same 'nc:' channel with the same body and the
                // same id text after the first ':' (the whole id when there is no ':'). A row is
                // removed when its twin is outgoing; when the twin has a keyed sender and this
                // row's sender is empty or 'mt:'; or when both senders are the same kind and the
                // twin is inbound with a smaller id. Example: inbound 'a:77' and 'b:77' with keyed
                // senders and equal bodies leave only 'a:77'.
                driver.execute(null, """
                    |DELETE FROM MessageEntity
                    |WHERE isOutgoing = 0 AND channelId LIKE 'nc:%'
                    |  AND EXISTS (
                    |    SELECT 1 FROM MessageEntity o
                    |    WHERE o.channelId = MessageEntity.channelId
                    |      AND o.id <> MessageEntity.id
                    |      AND substr(o.id, instr(o.id, ':') + 1) = substr(MessageEntity.id, instr(MessageEntity.id, ':') + 1)
                    |      AND o.body = MessageEntity.body
                    |      AND (o.isOutgoing = 1
                    |        OR ((o.fromContactId <> '' AND o.fromContactId NOT LIKE 'mt:%')
                    |             AND (MessageEntity.fromContactId = '' OR MessageEntity.fromContactId LIKE 'mt:%'))
                    |        OR (((o.fromContactId = '' OR o.fromContactId LIKE 'mt:%') = (MessageEntity.fromContactId = '' OR MessageEntity.fromContactId LIKE 'mt:%'))
                    |             AND o.isOutgoing = 0 AND o.id < MessageEntity.id)))
                    """.trimMargin(), 0)
                // Every statement repeats the same orphan test: unnamed, not any node's network,
                // and not linked to any channel. The IS NOT NULL filter matters, because one NULL
                // in a NOT IN list makes the test never true and no network would match.
                driver.execute(null, """
                    |DELETE FROM ContactNetworkPresenceEntity WHERE networkId IN (
                    |    SELECT id FROM NetworkEntity WHERE name = ''
                    |      AND id NOT IN (SELECT networkId FROM NodeEntity WHERE networkId IS NOT NULL)
                    |      AND id NOT IN (SELECT networkId FROM NetworkChannelEntity))
                    """.trimMargin(), 0)
                // Fingerprints of orphaned networks go before the networks themselves, because the
                // test reads NetworkEntity.
                driver.execute(null, """
                    |DELETE FROM RelayByteFingerprintEntity WHERE networkId IN (
                    |    SELECT id FROM NetworkEntity WHERE name = ''
                    |      AND id NOT IN (SELECT networkId FROM NodeEntity WHERE networkId IS NOT NULL)
                    |      AND id NOT IN (SELECT networkId FROM NetworkChannelEntity))
                    """.trimMargin(), 0)
                // Signal samples carry networkId without a foreign key, so they are removed
                // explicitly.
                driver.execute(null, """
                    |DELETE FROM SignalSampleEntity WHERE networkId IN (
                    |    SELECT id FROM NetworkEntity WHERE name = ''
                    |      AND id NOT IN (SELECT networkId FROM NodeEntity WHERE networkId IS NOT NULL)
                    |      AND id NOT IN (SELECT networkId FROM NetworkChannelEntity))
                    """.trimMargin(), 0)
                // Neighbor edges of orphaned networks are removed explicitly.
                driver.execute(null, """
                    |DELETE FROM NeighborEdgeEntity WHERE networkId IN (
                    |    SELECT id FROM NetworkEntity WHERE name = ''
                    |      AND id NOT IN (SELECT networkId FROM NodeEntity WHERE networkId IS NOT NULL)
                    |      AND id NOT IN (SELECT networkId FROM NetworkChannelEntity))
                    """.trimMargin(), 0)
                // lastDmNetworkId is cleared rather than the contact deleted, matching the
                // column's ON DELETE SET NULL rule.
                driver.execute(null, """
                    |UPDATE ContactEntity SET lastDmNetworkId = NULL WHERE lastDmNetworkId IN (
                    |    SELECT id FROM NetworkEntity WHERE name = ''
                    |      AND id NOT IN (SELECT networkId FROM NodeEntity WHERE networkId IS NOT NULL)
                    |      AND id NOT IN (SELECT networkId FROM NetworkChannelEntity))
                    """.trimMargin(), 0)
                // The networks go last, after everything that refers to them has been handled.
                driver.execute(null, """
                    |DELETE FROM NetworkEntity WHERE name = ''
                    |  AND id NOT IN (SELECT networkId FROM NodeEntity WHERE networkId IS NOT NULL)
                    |  AND id NOT IN (SELECT networkId FROM NetworkChannelEntity)
                    """.trimMargin(), 0)
            }
            // Per-relay signal samples, backfilled from the last seven days of
            // inbound messages.
            if (oldVersion <= 63 && newVersion > 63) {
                driver.execute(null, """
                    |CREATE TABLE RelaySignalSampleEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    networkId TEXT NOT NULL,
                    |    nodeId TEXT NOT NULL,
                    |    relayHex TEXT NOT NULL,
                    |    timestampMs INTEGER NOT NULL,
                    |    rssi INTEGER,
                    |    snr REAL,
                    |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,
                    |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                // Newest-first samples per relay within a network.
                driver.execute(null, """
                    |CREATE INDEX idx_relay_signal_relay
                    |    ON RelaySignalSampleEntity(networkId, relayHex, timestampMs DESC)
                    """.trimMargin(), 0)
                // Newest-first relay samples across a whole network.
                driver.execute(null, """
                    |CREATE INDEX idx_relay_signal_network
                    |    ON RelaySignalSampleEntity(networkId, timestampMs DESC)
                    """.trimMargin(), 0)
                // Backfill ids are 'bf:' plus the message id, and relayHex is the last two
                // characters of relayNodeId, lowercased: an id ending in 'A0' gives 'a0'. Only
                // inbound messages within 604800 seconds of now are copied, and only those with a
                // relay of at least two characters and an RSSI or SNR. The join with NodeEntity
                // guarantees the node exists for the foreign key.
                driver.execute(null, """
                    |INSERT INTO RelaySignalSampleEntity
                    |    (id, networkId, nodeId, relayHex, timestampMs, rssi, snr)
                    |SELECT
                    |    'bf:' || m.id,
                    |    n.networkId,
                    |    m.nodeId,
                    |    lower(substr(m.relayNodeId, -2)),
                    |    m.timestampMs,
                    |    m.rssi,
                    |    m.snr
                    |FROM MessageEntity m
                    |JOIN NodeEntity n ON n.id = m.nodeId
                    |WHERE n.networkId IS NOT NULL
                    |  AND m.isOutgoing = 0
                    |  AND m.relayNodeId IS NOT NULL
                    |  AND length(m.relayNodeId) >= 2
                    |  AND (m.rssi IS NOT NULL OR m.snr IS NOT NULL)
                    |  AND m.timestampMs >= (CAST(strftime('%s','now') AS INTEGER) - 604800) * 1000
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 64 && newVersion > 64) {
                // Step 64. Both per-link overrides start NULL.
                driver.execute(null, "ALTER TABLE NetworkChannelEntity ADD COLUMN meshtasticHopLimit INTEGER", 0)
                driver.execute(null, "ALTER TABLE NetworkChannelEntity ADD COLUMN meshcoreRegion TEXT", 0)
                // Region names, keyed by name, with no seed rows.
                driver.execute(null, """
                    |CREATE TABLE MeshCoreRegionEntity (
                    |    name TEXT NOT NULL PRIMARY KEY,
                    |    createdMs INTEGER NOT NULL DEFAULT 0
                    |)
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 65 && newVersion > 65) {
                // Step 65. meshcoreScope stays NULL for existing messages.
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN meshcoreScope TEXT", 0)
            }
            // Telemetry channel flag. Environment history rows with an
            // '<activityId>:env' id take the channel of that activity.
            if (oldVersion <= 66 && newVersion > 66) {
                // Every existing link starts as not a telemetry channel.
                driver.execute(null, "ALTER TABLE NetworkChannelEntity ADD COLUMN isTelemetryChannel INTEGER NOT NULL DEFAULT 0", 0)
                driver.execute(null, "ALTER TABLE EnvironmentMetricsHistoryEntity ADD COLUMN channelId TEXT", 0)
                driver.execute(null, "CREATE INDEX idx_env_hist_channel ON EnvironmentMetricsHistoryEntity(channelId, timestampMs DESC)", 0)
                // Removes four characters, the length of ':env', to get the activity id:
                // 'act42:env' looks up 'act42'. A row whose activity no longer exists gets NULL,
                // which it already held.
                driver.execute(null, """
                    |UPDATE EnvironmentMetricsHistoryEntity
                    |SET channelId = (
                    |    SELECT a.channelId FROM ActivityEntity a
                    |    WHERE a.id = substr(
                    |        EnvironmentMetricsHistoryEntity.id,
                    |        1,
                    |        length(EnvironmentMetricsHistoryEntity.id) - 4
                    |    )
                    |)
                    |WHERE channelId IS NULL AND id LIKE '%:env'
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 67 && newVersion > 67) {
                // Step 67. Defaults to 0 for every network.
                driver.execute(null, "ALTER TABLE NetworkEntity ADD COLUMN keepSeparate INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 68 && newVersion > 68) {
                // Step 68. toHexId stays NULL for existing messages.
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN toHexId TEXT", 0)
            }
            if (oldVersion <= 69 && newVersion > 69) {
                // Beacon table with heardCount starting at 1 and a node reference that is cleared
                // when the node is deleted.
                driver.execute(null, """
                    |CREATE TABLE MeshBeaconEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    message TEXT NOT NULL DEFAULT '',
                    |    offerRegion INTEGER NOT NULL DEFAULT 0,
                    |    offerPreset INTEGER,
                    |    hasOfferChannel INTEGER NOT NULL DEFAULT 0,
                    |    offerChannelNum INTEGER NOT NULL DEFAULT 0,
                    |    offerChannelName TEXT NOT NULL DEFAULT '',
                    |    offerChannelPsk BLOB,
                    |    heardRegion INTEGER,
                    |    heardBandwidthHz INTEGER,
                    |    heardSpreadFactor INTEGER,
                    |    lastSenderContactId TEXT,
                    |    lastSenderHexId TEXT NOT NULL DEFAULT '',
                    |    lastHeardNodeId TEXT REFERENCES NodeEntity(id) ON DELETE SET NULL,
                    |    firstHeardMs INTEGER NOT NULL,
                    |    lastHeardMs INTEGER NOT NULL,
                    |    heardCount INTEGER NOT NULL DEFAULT 1,
                    |    ignoredAtMs INTEGER
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_mesh_beacon_last_heard ON MeshBeaconEntity(lastHeardMs)", 0)
            }
            // Meshtastic 'mt:<hex>' contacts merge into the keyed contact with
            // the same hexUserId (the most recently seen one). Rows that would
            // collide on a primary key are dropped first, and the merged
            // 'mt:' contacts are deleted.
            if (oldVersion <= 70 && newVersion > 70) {
                // substr(id, 4) drops the three-character 'mt:' prefix, so 'mt:1a2b' is compared
                // with hexUserId '1a2b'. The new value is the most recently seen keyed contact,
                // while the WHERE test only checks that some keyed contact exists, so no reference
                // is set to NULL.
                driver.execute(null, """
                    |UPDATE MessageEntity
                    |SET fromContactId = (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(MessageEntity.fromContactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    ORDER BY k.lastSeenMs DESC LIMIT 1
                    |)
                    |WHERE fromContactId LIKE 'mt:%' AND (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(MessageEntity.fromContactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    LIMIT 1
                    |) IS NOT NULL
                    """.trimMargin(), 0)
                // Same merge for DM partners.
                driver.execute(null, """
                    |UPDATE MessageEntity
                    |SET dmContactId = (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(MessageEntity.dmContactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    ORDER BY k.lastSeenMs DESC LIMIT 1
                    |)
                    |WHERE dmContactId LIKE 'mt:%' AND (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(MessageEntity.dmContactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    LIMIT 1
                    |) IS NOT NULL
                    """.trimMargin(), 0)
                // Same merge for activity senders.
                driver.execute(null, """
                    |UPDATE ActivityEntity
                    |SET fromContactId = (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(ActivityEntity.fromContactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    ORDER BY k.lastSeenMs DESC LIMIT 1
                    |)
                    |WHERE fromContactId LIKE 'mt:%' AND (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(ActivityEntity.fromContactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    LIMIT 1
                    |) IS NOT NULL
                    """.trimMargin(), 0)
                // Same merge for device metrics, whose primary key is its own id, so there is no
                // collision to guard against.
                driver.execute(null, """
                    |UPDATE DeviceMetricsHistoryEntity
                    |SET contactId = (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(DeviceMetricsHistoryEntity.contactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    ORDER BY k.lastSeenMs DESC LIMIT 1
                    |)
                    |WHERE contactId LIKE 'mt:%' AND (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(DeviceMetricsHistoryEntity.contactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    LIMIT 1
                    |) IS NOT NULL
                    """.trimMargin(), 0)
                // Same merge for environment history.
                driver.execute(null, """
                    |UPDATE EnvironmentMetricsHistoryEntity
                    |SET contactId = (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(EnvironmentMetricsHistoryEntity.contactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    ORDER BY k.lastSeenMs DESC LIMIT 1
                    |)
                    |WHERE contactId LIKE 'mt:%' AND (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(EnvironmentMetricsHistoryEntity.contactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    LIMIT 1
                    |) IS NOT NULL
                    """.trimMargin(), 0)
                // Same merge for signal samples.
                driver.execute(null, """
                    |UPDATE SignalSampleEntity
                    |SET contactId = (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(SignalSampleEntity.contactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    ORDER BY k.lastSeenMs DESC LIMIT 1
                    |)
                    |WHERE contactId LIKE 'mt:%' AND (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(SignalSampleEntity.contactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    LIMIT 1
                    |) IS NOT NULL
                    """.trimMargin(), 0)
                // PositionHistoryEntity is keyed on (contactId, firstSeenMs). An 'mt:' span whose
                // firstSeenMs already exists under the target keyed contact is deleted first, or
                // the rewrite below would collide.
                driver.execute(null, """
                    |DELETE FROM PositionHistoryEntity
                    |WHERE contactId LIKE 'mt:%'
                    |  AND firstSeenMs IN (
                    |    SELECT p.firstSeenMs FROM PositionHistoryEntity p
                    |    WHERE p.contactId = (
                    |        SELECT k.id FROM ContactEntity k
                    |        WHERE k.hexUserId = substr(PositionHistoryEntity.contactId, 4)
                    |          AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |        ORDER BY k.lastSeenMs DESC LIMIT 1
                    |    )
                    |  )
                    """.trimMargin(), 0)
                // With colliding spans gone, the remaining 'mt:' spans move to the keyed contact.
                driver.execute(null, """
                    |UPDATE PositionHistoryEntity
                    |SET contactId = (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(PositionHistoryEntity.contactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    ORDER BY k.lastSeenMs DESC LIMIT 1
                    |)
                    |WHERE contactId LIKE 'mt:%' AND (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(PositionHistoryEntity.contactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    LIMIT 1
                    |) IS NOT NULL
                    """.trimMargin(), 0)
                // The same collision guard for presence, which is keyed on (contactId, networkId).
                driver.execute(null, """
                    |DELETE FROM ContactNetworkPresenceEntity
                    |WHERE contactId LIKE 'mt:%'
                    |  AND networkId IN (
                    |    SELECT p.networkId FROM ContactNetworkPresenceEntity p
                    |    WHERE p.contactId = (
                    |        SELECT k.id FROM ContactEntity k
                    |        WHERE k.hexUserId = substr(ContactNetworkPresenceEntity.contactId, 4)
                    |          AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |        ORDER BY k.lastSeenMs DESC LIMIT 1
                    |    )
                    |  )
                    """.trimMargin(), 0)
                // The remaining 'mt:' presence rows then move to the keyed contact.
                driver.execute(null, """
                    |UPDATE ContactNetworkPresenceEntity
                    |SET contactId = (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(ContactNetworkPresenceEntity.contactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    ORDER BY k.lastSeenMs DESC LIMIT 1
                    |)
                    |WHERE contactId LIKE 'mt:%' AND (
                    |    SELECT k.id FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(ContactNetworkPresenceEntity.contactId, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |    LIMIT 1
                    |) IS NOT NULL
                    """.trimMargin(), 0)
                // The merged 'mt:' contacts are deleted last. With foreign keys enforced, deleting
                // them earlier would cascade away history rows that still pointed at them.
                driver.execute(null, """
                    |DELETE FROM ContactEntity
                    |WHERE id LIKE 'mt:%' AND protocol = 'MESHTASTIC' AND EXISTS (
                    |    SELECT 1 FROM ContactEntity k
                    |    WHERE k.hexUserId = substr(ContactEntity.id, 4)
                    |      AND k.protocol = 'MESHTASTIC' AND k.id NOT LIKE 'mt:%'
                    |)
                    """.trimMargin(), 0)
            }
            // Neighbor edges become directed (fromHex -> toHex) with an
            // observation count and SNR statistics. Each old unordered edge is
            // copied in both directions.
            if (oldVersion <= 71 && newVersion > 71) {
                // Renaming first frees the name. The old indexes are dropped by name because they
                // stay attached to the renamed table under their old names, which the new indexes
                // reuse.
                driver.execute(null, "ALTER TABLE NeighborEdgeEntity RENAME TO NeighborEdgeEntityOld", 0)
                driver.execute(null, "DROP INDEX IF EXISTS idx_neighbor_edge_network", 0)
                driver.execute(null, "DROP INDEX IF EXISTS idx_neighbor_edge_a", 0)
                driver.execute(null, "DROP INDEX IF EXISTS idx_neighbor_edge_b", 0)
                driver.execute(null, """
                    |CREATE TABLE NeighborEdgeEntity (
                    |    networkId TEXT NOT NULL,
                    |    fromHex TEXT NOT NULL,
                    |    toHex TEXT NOT NULL,
                    |    lastSeenMs INTEGER NOT NULL,
                    |    observationCount INTEGER NOT NULL DEFAULT 1,
                    |    snrMean REAL,
                    |    snrCount INTEGER NOT NULL DEFAULT 0,
                    |    snrUpdatedMs INTEGER,
                    |    PRIMARY KEY (networkId, fromHex, toHex),
                    |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                // Each old pair is written in both directions. INSERT OR REPLACE resolves key
                // clashes: when the old table held both (A, B) and (B, A), the second statement's
                // rows win. SNR statistics start empty, with snrCount 0 and snrMean NULL.
                driver.execute(null, """
                    |INSERT OR REPLACE INTO NeighborEdgeEntity (networkId, fromHex, toHex, lastSeenMs, observationCount, snrCount)
                    |SELECT networkId, nodeHexA, nodeHexB, lastSeenMs, 1, 0 FROM NeighborEdgeEntityOld
                    """.trimMargin(), 0)
                // The reverse direction, so an edge can be found from either end.
                driver.execute(null, """
                    |INSERT OR REPLACE INTO NeighborEdgeEntity (networkId, fromHex, toHex, lastSeenMs, observationCount, snrCount)
                    |SELECT networkId, nodeHexB, nodeHexA, lastSeenMs, 1, 0 FROM NeighborEdgeEntityOld
                    """.trimMargin(), 0)
                // The old table is removed once both directions have been copied.
                driver.execute(null, "DROP TABLE NeighborEdgeEntityOld", 0)
                driver.execute(null, "CREATE INDEX idx_neighbor_edge_network ON NeighborEdgeEntity(networkId)", 0)
                driver.execute(null, "CREATE INDEX idx_neighbor_edge_from ON NeighborEdgeEntity(networkId, fromHex)", 0)
                driver.execute(null, "CREATE INDEX idx_neighbor_edge_to ON NeighborEdgeEntity(networkId, toHex)", 0)
            }
            // Per-node radio quality samples; rows cascade with their network
            // and node.
            if (oldVersion <= 72 && newVersion > 72) {
                // Samples cascade with both their network and their node.
                driver.execute(null, """
                    |CREATE TABLE RadioQualitySampleEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    networkId TEXT NOT NULL,
                    |    nodeId TEXT NOT NULL,
                    |    timestampMs INTEGER NOT NULL,
                    |    noiseFloorDbm INTEGER,
                    |    channelUtilization REAL,
                    |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,
                    |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                // Newest-first samples per node within a network.
                driver.execute(null, """
                    |CREATE INDEX idx_radio_quality_node
                    |    ON RadioQualitySampleEntity(networkId, nodeId, timestampMs DESC)
                    """.trimMargin(), 0)
            }
            // Presence replaces the neighborConfirmed flag with a timestamp;
            // confirmed rows take their lastSeenMs.
            if (oldVersion <= 73 && newVersion > 73) {
                // Same rename-then-copy pattern as the neighbor edges, with the indexes dropped by
                // name so they can be recreated on the new table.
                driver.execute(null, "ALTER TABLE ContactNetworkPresenceEntity RENAME TO ContactNetworkPresenceEntityOld", 0)
                driver.execute(null, "DROP INDEX IF EXISTS idx_presence_contact", 0)
                driver.execute(null, "DROP INDEX IF EXISTS idx_presence_network", 0)
                driver.execute(null, """
                    |CREATE TABLE ContactNetworkPresenceEntity (
                    |    contactId TEXT NOT NULL,
                    |    networkId TEXT NOT NULL,
                    |    lastNodeId TEXT,
                    |    lastSeenMs INTEGER NOT NULL,
                    |    hops INTEGER,
                    |    recentHops TEXT NOT NULL DEFAULT '',
                    |    recentSnr TEXT NOT NULL DEFAULT '',
                    |    recentChannelUtilization TEXT NOT NULL DEFAULT '',
                    |    outboundPath TEXT NOT NULL DEFAULT '',
                    |    outboundPathHashMode INTEGER NOT NULL DEFAULT 0,
                    |    inboundPath TEXT NOT NULL DEFAULT '',
                    |    inboundPathUpdatedMs INTEGER,
                    |    directPacketCount INTEGER NOT NULL DEFAULT 0,
                    |    indirectPacketCount INTEGER NOT NULL DEFAULT 0,
                    |    directRssiEwma REAL,
                    |    neighborConfirmedMs INTEGER,
                    |    PRIMARY KEY (contactId, networkId),
                    |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE,
                    |    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,
                    |    FOREIGN KEY (lastNodeId) REFERENCES NodeEntity(id) ON DELETE SET NULL
                    |)
                    """.trimMargin(), 0)
                // Example: a confirmed row with lastSeenMs 5000 gets neighborConfirmedMs 5000, and
                // an unconfirmed row gets NULL. All other columns are copied by name.
                driver.execute(null, """
                    |INSERT INTO ContactNetworkPresenceEntity (
                    |    contactId, networkId, lastNodeId, lastSeenMs, hops, recentHops,
                    |    recentSnr, recentChannelUtilization, outboundPath, outboundPathHashMode,
                    |    inboundPath, inboundPathUpdatedMs, directPacketCount, indirectPacketCount,
                    |    directRssiEwma, neighborConfirmedMs
                    |)
                    |SELECT
                    |    contactId, networkId, lastNodeId, lastSeenMs, hops, recentHops,
                    |    recentSnr, recentChannelUtilization, outboundPath, outboundPathHashMode,
                    |    inboundPath, inboundPathUpdatedMs, directPacketCount, indirectPacketCount,
                    |    directRssiEwma,
                    |    CASE WHEN neighborConfirmed != 0 THEN lastSeenMs ELSE NULL END
                    |FROM ContactNetworkPresenceEntityOld
                    """.trimMargin(), 0)
                // The old table is removed only after the copy.
                driver.execute(null, "DROP TABLE ContactNetworkPresenceEntityOld", 0)
                driver.execute(null, "CREATE INDEX idx_presence_contact ON ContactNetworkPresenceEntity(contactId)", 0)
                driver.execute(null, "CREATE INDEX idx_presence_network ON ContactNetworkPresenceEntity(networkId)", 0)
            }
            if (oldVersion <= 74 && newVersion > 74) {
                // Step 74. Marks every stored traceroute activity as directed to the user,
                // whatever its direction.
                driver.execute(null, "UPDATE ActivityEntity SET isDirectedToUser = 1 WHERE packetType = 'TRACEROUTE'", 0)
            }
            // Per-packet hop samples, one row per inbound packet. No backfill.
            if (oldVersion <= 75 && newVersion > 75) {
                // Only contactId is a foreign key; networkId and nodeId are plain text.
                driver.execute(null, """
                    |CREATE TABLE HopSampleEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    contactId TEXT NOT NULL,
                    |    timestampMs INTEGER NOT NULL,
                    |    hops INTEGER NOT NULL,
                    |    networkId TEXT,
                    |    nodeId TEXT,
                    |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_hop_sample_contact ON HopSampleEntity(contactId, timestampMs DESC)", 0)
            }
            // Network-wide index for radio quality samples.
            if (oldVersion <= 76 && newVersion > 76) {
                // The network-wide index that create also builds.
                driver.execute(null, """
                    |CREATE INDEX idx_radio_quality_network
                    |    ON RadioQualitySampleEntity(networkId, timestampMs DESC)
                    """.trimMargin(), 0)
            }
            // Free-text status message per contact, with the time it was last
            // updated.
            if (oldVersion <= 77 && newVersion > 77) {
                // Both status columns start NULL for existing contacts.
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN statusMessage TEXT", 0)
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN statusMessageUpdatedMs INTEGER", 0)
            }
            // Drop POSITION activity rows received through MeshCore nodes.
            if (oldVersion <= 78 && newVersion > 78) {
                // The test is on the node's protocol, so the same packetType received through
                // other nodes is kept.
                driver.execute(null, """
                    |DELETE FROM ActivityEntity
                    |WHERE packetType = 'POSITION'
                    |  AND nodeId IN (SELECT id FROM NodeEntity WHERE protocol = 'MESHCORE')
                    """.trimMargin(), 0)
            }
            // Path observation log. pathJson holds the already-split hop list,
            // e.g. '["a0","b1","c0"]'. Seeded from inbound messages and from
            // traceroute activity; the unique index makes the seeding skip
            // duplicates.
            if (oldVersion <= 79 && newVersion > 79) {
                driver.execute(null, """
                    |CREATE TABLE PathObservationEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    contactId TEXT NOT NULL,
                    |    timestampMs INTEGER NOT NULL,
                    |    direction TEXT NOT NULL,
                    |    pathJson TEXT NOT NULL,
                    |    linkSnrJson TEXT,
                    |    networkId TEXT,
                    |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_path_observation_contact ON PathObservationEntity(contactId, timestampMs DESC)", 0)
                // The uniqueness that the INSERT OR IGNORE backfills below rely on.
                driver.execute(null, """
                    |CREATE UNIQUE INDEX idx_path_observation_unique
                    |    ON PathObservationEntity(contactId, direction, timestampMs, pathJson)
                    """.trimMargin(), 0)
                // Message paths come straight from pathNodeIdsJson, skipping empty arrays and
                // empty strings. Ids are 32 uppercase hex characters from hex(randomblob(16)).
                // INSERT OR IGNORE against the unique index drops repeats of the same contact,
                // direction, time and path.
                driver.execute(null, """
                    |INSERT OR IGNORE INTO PathObservationEntity
                    |    (id, contactId, timestampMs, direction, pathJson, linkSnrJson, networkId)
                    |SELECT hex(randomblob(16)), m.fromContactId, m.timestampMs, 'INBOUND',
                    |       m.pathNodeIdsJson, NULL, n.networkId
                    |FROM MessageEntity m
                    |JOIN NodeEntity n ON n.id = m.nodeId
                    |WHERE m.isOutgoing = 0
                    |  AND m.fromContactId IS NOT NULL
                    |  AND m.pathNodeIdsJson IS NOT NULL
                    |  AND m.pathNodeIdsJson != '[]'
                    |  AND m.pathNodeIdsJson != ''
                    """.trimMargin(), 0)
                // For traceroutes we sent, routeBackData is the path back to
                // us; otherwise routeData. Comma-separated ids become a JSON
                // array.
                driver.execute(null, """
                    |INSERT OR IGNORE INTO PathObservationEntity
                    |    (id, contactId, timestampMs, direction, pathJson, linkSnrJson, networkId)
                    |SELECT hex(randomblob(16)), a.fromContactId, a.timestampMs, 'INBOUND',
                    |       '["' || replace(CASE WHEN a.isOutgoing = 1 THEN a.routeBackData ELSE a.routeData END, ',', '","') || '"]',
                    |       NULL, n.networkId
                    |FROM ActivityEntity a
                    |JOIN NodeEntity n ON n.id = a.nodeId
                    |WHERE a.packetType = 'TRACEROUTE'
                    |  AND a.fromContactId IS NOT NULL
                    |  AND (CASE WHEN a.isOutgoing = 1 THEN a.routeBackData ELSE a.routeData END) IS NOT NULL
                    |  AND (CASE WHEN a.isOutgoing = 1 THEN a.routeBackData ELSE a.routeData END) != ''
                    |  -- Plain hex lists only: a leg carrying ":" holds per-hop SNR that this
                    |  -- statement will not try to split.
                    |  AND (CASE WHEN a.isOutgoing = 1 THEN a.routeBackData ELSE a.routeData END) NOT LIKE '%:%'
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 80 && newVersion > 80) {
                // Existing identities become 'MESHTASTIC' through the column default.
                driver.execute(null, "ALTER TABLE IdentityEntity ADD COLUMN protocol TEXT NOT NULL DEFAULT 'MESHTASTIC'", 0)
                // Lists identities by protocol.
                driver.execute(null, "CREATE INDEX idx_identity_protocol ON IdentityEntity(protocol)", 0)
            }
            if (oldVersion <= 81 && newVersion > 81) {
                // Step 81. Reads the newest packets of one type without sorting.
                driver.execute(null, "CREATE INDEX idx_activity_type_ts ON ActivityEntity(packetType, timestampMs DESC)", 0)
            }
            // Drop Meshtastic presence rows that carry no data.
            if (oldVersion <= 82 && newVersion > 82) {
                // Only rows on 'MESHTASTIC' networks are considered. lastSeenMs and
                // recentChannelUtilization are not part of the emptiness test here.
                driver.execute(null, """
                    |DELETE FROM ContactNetworkPresenceEntity
                    |WHERE directPacketCount = 0
                    |  AND indirectPacketCount = 0
                    |  AND recentHops = ''
                    |  AND recentSnr = ''
                    |  AND directRssiEwma IS NULL
                    |  AND neighborConfirmedMs IS NULL
                    |  AND outboundPath = ''
                    |  AND inboundPath = ''
                    |  AND networkId IN (SELECT id FROM NetworkEntity WHERE protocol = 'MESHTASTIC')
                    """.trimMargin(), 0)
            }
            // Remove rows and references pointing at contacts, networks or
            // nodes that no longer exist.
            if (oldVersion <= 83 && newVersion > 83) {
                // Order: contact children first, then network children, then node references.
                // These subqueries select NOT NULL primary-key ids, so NOT IN acts as a plain
                // membership test.
                driver.execute(null, "DELETE FROM ContactNetworkPresenceEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)", 0)
                driver.execute(null, "DELETE FROM DeviceMetricsHistoryEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)", 0)
                driver.execute(null, "DELETE FROM EnvironmentMetricsHistoryEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)", 0)
                driver.execute(null, "DELETE FROM HopSampleEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)", 0)
                driver.execute(null, "DELETE FROM PathObservationEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)", 0)
                driver.execute(null, "DELETE FROM PositionHistoryEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)", 0)
                driver.execute(null, "DELETE FROM SignalSampleEntity WHERE contactId NOT IN (SELECT id FROM ContactEntity)", 0)
                // Presence rows also cascade by network, but rows of networks that are already
                // gone are removed here explicitly.
                driver.execute(null, "DELETE FROM ContactNetworkPresenceEntity WHERE networkId NOT IN (SELECT id FROM NetworkEntity)", 0)
                driver.execute(null, "DELETE FROM NeighborEdgeEntity WHERE networkId NOT IN (SELECT id FROM NetworkEntity)", 0)
                // Links to missing networks are removed so that no link names a network that does
                // not exist.
                driver.execute(null, "DELETE FROM NetworkChannelEntity WHERE networkId NOT IN (SELECT id FROM NetworkEntity)", 0)
                // A sample is removed when either its network or its node is gone.
                driver.execute(null, """
                    |DELETE FROM RadioQualitySampleEntity
                    |WHERE networkId NOT IN (SELECT id FROM NetworkEntity)
                    |   OR nodeId NOT IN (SELECT id FROM NodeEntity)
                    """.trimMargin(), 0)
                // The same two-way test for fingerprints, which reference both a network and a
                // node.
                driver.execute(null, """
                    |DELETE FROM RelayByteFingerprintEntity
                    |WHERE networkId NOT IN (SELECT id FROM NetworkEntity)
                    |   OR nodeId NOT IN (SELECT id FROM NodeEntity)
                    """.trimMargin(), 0)
                // The same two-way test for relay samples.
                driver.execute(null, """
                    |DELETE FROM RelaySignalSampleEntity
                    |WHERE networkId NOT IN (SELECT id FROM NetworkEntity)
                    |   OR nodeId NOT IN (SELECT id FROM NodeEntity)
                    """.trimMargin(), 0)
                // lastDmNetworkId is nullable and is cleared rather than the contact deleted.
                driver.execute(null, """
                    |UPDATE ContactEntity SET lastDmNetworkId = NULL
                    |WHERE lastDmNetworkId IS NOT NULL AND lastDmNetworkId NOT IN (SELECT id FROM NetworkEntity)
                    """.trimMargin(), 0)
                // Nodes keep existing with a NULL networkId when their network is missing.
                driver.execute(null, """
                    |UPDATE NodeEntity SET networkId = NULL
                    |WHERE networkId IS NOT NULL AND networkId NOT IN (SELECT id FROM NetworkEntity)
                    """.trimMargin(), 0)
                // Message and activity rows are deleted for missing nodes because nodeId is
                // required in both. Nullable references such as lastDmNodeId are cleared instead.
                driver.execute(null, "DELETE FROM ActivityEntity WHERE nodeId NOT IN (SELECT id FROM NodeEntity)", 0)
                driver.execute(null, "DELETE FROM ChannelAssignmentEntity WHERE nodeId NOT IN (SELECT id FROM NodeEntity)", 0)
                driver.execute(null, "DELETE FROM MessageEntity WHERE nodeId NOT IN (SELECT id FROM NodeEntity)", 0)
                driver.execute(null, """
                    |UPDATE ContactEntity SET lastDmNodeId = NULL
                    |WHERE lastDmNodeId IS NOT NULL AND lastDmNodeId NOT IN (SELECT id FROM NodeEntity)
                    """.trimMargin(), 0)
                driver.execute(null, """
                    |UPDATE ContactNetworkPresenceEntity SET lastNodeId = NULL
                    |WHERE lastNodeId IS NOT NULL AND lastNodeId NOT IN (SELECT id FROM NodeEntity)
                    """.trimMargin(), 0)
                // Beacons keep their row and only lose the node reference.
                driver.execute(null, """
                    |UPDATE MeshBeaconEntity SET lastHeardNodeId = NULL
                    |WHERE lastHeardNodeId IS NOT NULL AND lastHeardNodeId NOT IN (SELECT id FROM NodeEntity)
                    """.trimMargin(), 0)
            }
            // Per-(channel, contact) members, backfilled from inbound channel
            // messages and activity of known contacts.
            if (oldVersion <= 84 && newVersion > 84) {
                driver.execute(null, """
                    |CREATE TABLE ChannelNodeSeenEntity (
                    |    channelKey TEXT NOT NULL,
                    |    contactId TEXT NOT NULL,
                    |    lastSeenMs INTEGER NOT NULL,
                    |    PRIMARY KEY (channelKey, contactId)
                    |)
                    """.trimMargin(), 0)
                // Finds every channel in which one contact was seen.
                driver.execute(null, "CREATE INDEX idx_channel_node_seen_contact ON ChannelNodeSeenEntity(contactId)", 0)
                // UNION ALL keeps both sources before grouping, and MAX picks the latest sighting.
                // Example: a contact seen at 100 in a message and at 250 in an activity on the
                // same 'nc:' channel gets one row with lastSeenMs 250. Senders that are not
                // current contacts are left out, and outgoing rows never count.
                driver.execute(null, """
                    |INSERT INTO ChannelNodeSeenEntity (channelKey, contactId, lastSeenMs)
                    |SELECT channelId, fromContactId, MAX(timestampMs) FROM (
                    |    SELECT channelId, fromContactId, timestampMs FROM MessageEntity
                    |    WHERE channelId LIKE 'nc:%' AND isOutgoing = 0
                    |    UNION ALL
                    |    SELECT channelId, fromContactId, timestampMs FROM ActivityEntity
                    |    WHERE channelId LIKE 'nc:%' AND fromContactId IS NOT NULL AND isOutgoing = 0
                    |)
                    |WHERE fromContactId IN (SELECT id FROM ContactEntity)
                    |GROUP BY channelId, fromContactId
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 85 && newVersion > 85) {
                // Step 85. shortNameHint stays NULL for existing contacts.
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN shortNameHint TEXT", 0)
            }
            // The node index gains a timestamp column and replaces the old one.
            if (oldVersion <= 86 && newVersion > 86) {
                // The replacement index is built before the old one is dropped. DROP INDEX without
                // IF EXISTS requires idx_message_node to exist, which step 11 created.
                driver.execute(null, "CREATE INDEX idx_message_node_ts ON MessageEntity(nodeId, timestampMs DESC)", 0)
                driver.execute(null, "DROP INDEX idx_message_node", 0)
            }
            // APRS support: network baud rate, per-channel digipeater path,
            // contact symbol, weather fields and a per-identity station row.
            if (oldVersion <= 87 && newVersion > 87) {
                // baud stays NULL for existing networks.
                driver.execute(null, "ALTER TABLE NetworkEntity ADD COLUMN baud INTEGER", 0)
                driver.execute(null, "ALTER TABLE NetworkChannelEntity ADD COLUMN aprsPath TEXT", 0)
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN aprsSymbol TEXT", 0)
                // The five weather columns are nullable, so older readings simply lack them.
                driver.execute(null, "ALTER TABLE EnvironmentMetricsHistoryEntity ADD COLUMN windSpeed REAL", 0)
                driver.execute(null, "ALTER TABLE EnvironmentMetricsHistoryEntity ADD COLUMN windGust REAL", 0)
                driver.execute(null, "ALTER TABLE EnvironmentMetricsHistoryEntity ADD COLUMN windDirection INTEGER", 0)
                driver.execute(null, "ALTER TABLE EnvironmentMetricsHistoryEntity ADD COLUMN rain1h REAL", 0)
                driver.execute(null, "ALTER TABLE EnvironmentMetricsHistoryEntity ADD COLUMN rain24h REAL", 0)
                // One station per identity, removed with it. The unique SSID index follows.
                driver.execute(null, """
                    |CREATE TABLE AprsStationEntity (
                    |    identityId TEXT NOT NULL PRIMARY KEY REFERENCES IdentityEntity(id) ON DELETE CASCADE,
                    |    ssid INTEGER NOT NULL,
                    |    symbol TEXT NOT NULL,
                    |    beaconMode TEXT NOT NULL DEFAULT 'OFF',
                    |    fixedLatE7 INTEGER,
                    |    fixedLonE7 INTEGER,
                    |    ambiguity INTEGER NOT NULL DEFAULT 2,
                    |    beaconIntervalS INTEGER,
                    |    statusText TEXT NOT NULL DEFAULT '',
                    |    tocall TEXT NOT NULL DEFAULT 'APZRMB',
                    |    noGate INTEGER NOT NULL DEFAULT 0
                    |)
                    """.trimMargin(), 0)
                // One station per APRS SSID.
                driver.execute(null, "CREATE UNIQUE INDEX idx_aprs_station_ssid ON AprsStationEntity(ssid)", 0)
            }
            // Raw received APRS packets (TNC2 text) per message.
            if (oldVersion <= 88 && newVersion > 88) {
                // One raw packet per message id; there is no foreign key to MessageEntity.
                driver.execute(null, """
                    |CREATE TABLE AprsRawPacketEntity (
                    |    messageId TEXT NOT NULL PRIMARY KEY,
                    |    tnc2 TEXT NOT NULL,
                    |    timestampMs INTEGER NOT NULL
                    |)
                    """.trimMargin(), 0)
            }
            // APRS digipeaters seen, with WIDE1/WIDE2 counters.
            if (oldVersion <= 89 && newVersion > 89) {
                // Digipeaters keyed by callSsid, with counters that start at 0.
                driver.execute(null, """
                    |CREATE TABLE AprsDigipeaterEntity (
                    |    callSsid TEXT NOT NULL PRIMARY KEY,
                    |    wide1Count INTEGER NOT NULL DEFAULT 0,
                    |    wide2Count INTEGER NOT NULL DEFAULT 0,
                    |    lastSeenMs INTEGER NOT NULL
                    |)
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 90 && newVersion > 90) {
                // Step 90. Both APRS text fields start NULL.
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN aprsComment TEXT", 0)
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN aprsPhg TEXT", 0)
            }
            if (oldVersion <= 91 && newVersion > 91) {
                // Waypoints per network, with a soft-delete flag and a required update time.
                driver.execute(null, """
                    |CREATE TABLE WaypointEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    networkId TEXT NOT NULL,
                    |    protocol TEXT NOT NULL,
                    |    name TEXT NOT NULL,
                    |    description TEXT,
                    |    latitude REAL NOT NULL,
                    |    longitude REAL NOT NULL,
                    |    icon TEXT,
                    |    ownerContactId TEXT,
                    |    expiresMs INTEGER,
                    |    lockedToContactId TEXT,
                    |    isDeleted INTEGER NOT NULL DEFAULT 0,
                    |    updatedMs INTEGER NOT NULL
                    |)
                    """.trimMargin(), 0)
                // Reads a network's waypoints ordered by update time.
                driver.execute(null, "CREATE INDEX idx_waypoint_network ON WaypointEntity(networkId, updatedMs)", 0)
            }
            // Drop Meshtastic presence rows that were never seen and carry no
            // data.
            if (oldVersion <= 92 && newVersion > 92) {
                // Unlike step 82, this test also requires lastSeenMs = 0.
                driver.execute(null, """
                    |DELETE FROM ContactNetworkPresenceEntity
                    |WHERE lastSeenMs = 0
                    |  AND directPacketCount = 0
                    |  AND indirectPacketCount = 0
                    |  AND recentHops = ''
                    |  AND recentSnr = ''
                    |  AND directRssiEwma IS NULL
                    |  AND neighborConfirmedMs IS NULL
                    |  AND outboundPath = ''
                    |  AND inboundPath = ''
                    |  AND networkId IN (SELECT id FROM NetworkEntity WHERE protocol = 'MESHTASTIC')
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 93 && newVersion > 93) {
                // contactId is the key, so a contact is in at most one group.
                driver.execute(null, """
                    |CREATE TABLE ContactLinkEntity (
                    |    contactId TEXT NOT NULL PRIMARY KEY,
                    |    groupId TEXT NOT NULL,
                    |    linkedMs INTEGER NOT NULL
                    |)
                    """.trimMargin(), 0)
                // Lists the members of a group.
                driver.execute(null, "CREATE INDEX idx_contact_link_group ON ContactLinkEntity(groupId)", 0)
            }
            if (oldVersion <= 94 && newVersion > 94) {
                // Step 94. rxSnr stays NULL for existing observations.
                driver.execute(null, "ALTER TABLE PathObservationEntity ADD COLUMN rxSnr REAL", 0)
            }
            if (oldVersion <= 95 && newVersion > 95) {
                // Step 95. Every existing contact starts unmuted.
                driver.execute(null, "ALTER TABLE ContactEntity ADD COLUMN isMuted INTEGER NOT NULL DEFAULT 0", 0)
            }
            // Hourly inbound packet counts per network, backfilled from
            // activity.
            if (oldVersion <= 96 && newVersion > 96) {
                driver.execute(null, """
                    |CREATE TABLE PacketCountHourlyEntity (
                    |    networkId TEXT NOT NULL,
                    |    bucketStartMs INTEGER NOT NULL,
                    |    count INTEGER NOT NULL DEFAULT 0,
                    |    PRIMARY KEY (networkId, bucketStartMs)
                    |)
                    """.trimMargin(), 0)
                // Hour buckets floor the timestamp to a multiple of 3600000 ms, so 7205000 falls
                // in bucket 7200000. Only inbound activity on nodes with a network is counted; the
                // duplicates column is added by step 106 and starts at 0.
                driver.execute(null, """
                    |INSERT INTO PacketCountHourlyEntity (networkId, bucketStartMs, count)
                    |SELECT n.networkId, (a.timestampMs / 3600000) * 3600000, COUNT(*)
                    |FROM ActivityEntity a JOIN NodeEntity n ON n.id = a.nodeId
                    |WHERE a.isOutgoing = 0 AND n.networkId IS NOT NULL
                    |GROUP BY n.networkId, (a.timestampMs / 3600000) * 3600000
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 97 && newVersion > 97) {
                // Events per message, with nullable fromContactId and errorCode.
                driver.execute(null, """
                    |CREATE TABLE DeliveryEventEntity (
                    |    id TEXT NOT NULL PRIMARY KEY,
                    |    messageId TEXT NOT NULL,
                    |    kind TEXT NOT NULL,
                    |    timestampMs INTEGER NOT NULL,
                    |    fromContactId TEXT,
                    |    errorCode INTEGER
                    |)
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE INDEX idx_delivery_event_message ON DeliveryEventEntity(messageId)", 0)
            }
            // Daily inbound packet counts per contact and category (local-time
            // days), backfilled from activity and messages.
            if (oldVersion <= 98 && newVersion > 98) {
                driver.execute(null, """
                    |CREATE TABLE PacketCountDailyEntity (
                    |    contactId TEXT NOT NULL,
                    |    dayStartMs INTEGER NOT NULL,
                    |    category TEXT NOT NULL,
                    |    count INTEGER NOT NULL DEFAULT 0,
                    |    PRIMARY KEY (contactId, dayStartMs, category)
                    |)
                    """.trimMargin(), 0)
                // dayStartMs takes the local calendar date of each timestamp and converts local
                // midnight of that date back to UTC epoch milliseconds, so the result depends on
                // the device time zone at migration time. Activity types map onto categories, with
                // 'DIRECTED_MESSAGE' counted as 'MESSAGE' and unknown types as 'OTHER'. Every
                // inbound message also counts as 'MESSAGE', and SUM merges both sources per key.
                driver.execute(null, """
                    |INSERT INTO PacketCountDailyEntity (contactId, dayStartMs, category, count)
                    |SELECT contactId, dayStartMs, category, SUM(n) FROM (
                    |    SELECT fromContactId AS contactId,
                    |           CAST(strftime('%s', date(timestampMs / 1000, 'unixepoch', 'localtime'), 'utc') AS INTEGER) * 1000 AS dayStartMs,
                    |           CASE packetType
                    |               WHEN 'NODE_INFO' THEN 'NODE_INFO'
                    |               WHEN 'ADVERT' THEN 'ADVERT'
                    |               WHEN 'TELEMETRY' THEN 'TELEMETRY'
                    |               WHEN 'POSITION' THEN 'POSITION'
                    |               WHEN 'TRACEROUTE' THEN 'TRACEROUTE'
                    |               WHEN 'DIRECTED_MESSAGE' THEN 'MESSAGE'
                    |               ELSE 'OTHER'
                    |           END AS category,
                    |           1 AS n
                    |    FROM ActivityEntity
                    |    WHERE isOutgoing = 0 AND fromContactId IS NOT NULL
                    |    UNION ALL
                    |    SELECT fromContactId,
                    |           CAST(strftime('%s', date(timestampMs / 1000, 'unixepoch', 'localtime'), 'utc') AS INTEGER) * 1000,
                    |           'MESSAGE',
                    |           1
                    |    FROM MessageEntity
                    |    WHERE isOutgoing = 0
                    |)
                    |GROUP BY contactId, dayStartMs, category
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 99 && newVersion > 99) {
                // Step 99. replyReaction stays NULL for existing messages.
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN replyReaction TEXT", 0)
            }
            if (oldVersion <= 100 && newVersion > 100) {
                // One row per device, with no backfill.
                driver.execute(null, """
                    |CREATE TABLE MultiNodeDeviceEntity (
                    |    deviceId TEXT NOT NULL PRIMARY KEY,
                    |    name TEXT NOT NULL,
                    |    linkJson TEXT NOT NULL,
                    |    hwModel TEXT NOT NULL DEFAULT '',
                    |    fwVersion TEXT NOT NULL DEFAULT '',
                    |    capabilities BLOB,
                    |    slots BLOB,
                    |    lastConnectedMs INTEGER NOT NULL DEFAULT 0
                    |)
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 101 && newVersion > 101) {
                // Step 101 keys pins by contact alone; step 102 widens the key to include the
                // conversation.
                driver.execute(null, """
                    |CREATE TABLE ContactPinEntity (
                    |    contactId TEXT NOT NULL PRIMARY KEY,
                    |    pinType TEXT NOT NULL,
                    |    hiddenAtMs INTEGER
                    |)
                    """.trimMargin(), 0)
            }
            // Contact pins become per conversation: each pin is copied to
            // every channel the contact has sent messages in; pins without
            // such a message are not carried over.
            if (oldVersion <= 102 && newVersion > 102) {
                // A temporary name lets the old pins be read during the copy.
                driver.execute(null, """
                    |CREATE TABLE ContactPinEntity_102 (
                    |    contactId TEXT NOT NULL,
                    |    conversationKey TEXT NOT NULL,
                    |    pinType TEXT NOT NULL,
                    |    hiddenAtMs INTEGER,
                    |    PRIMARY KEY (contactId, conversationKey)
                    |)
                    """.trimMargin(), 0)
                // DISTINCT and INSERT OR IGNORE leave one pin per (contact, channel). A contact
                // with messages in three channels gets three pin rows with the same pinType and
                // hiddenAtMs. conversationKey takes the message's channelId, so pins are carried
                // only into channel conversations.
                driver.execute(null, """
                    |INSERT OR IGNORE INTO ContactPinEntity_102 (contactId, conversationKey, pinType, hiddenAtMs)
                    |SELECT DISTINCT p.contactId, m.channelId, p.pinType, p.hiddenAtMs
                    |FROM ContactPinEntity p
                    |JOIN MessageEntity m ON m.fromContactId = p.contactId AND m.channelId IS NOT NULL
                    """.trimMargin(), 0)
                // The old table is dropped only after the copy, which reads it.
                driver.execute(null, "DROP TABLE ContactPinEntity", 0)
                driver.execute(null, "ALTER TABLE ContactPinEntity_102 RENAME TO ContactPinEntity", 0)
            }
            if (oldVersion <= 103 && newVersion > 103) {
                // Every existing assignment gets cached = 1 through the default.
                driver.execute(null, "ALTER TABLE ChannelAssignmentEntity ADD COLUMN cached INTEGER NOT NULL DEFAULT 1", 0)
            }
            if (oldVersion <= 104 && newVersion > 104) {
                // Existing messages get an empty JSON array through the default.
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN pathReceptionsJson TEXT NOT NULL DEFAULT '[]'", 0)
            }
            if (oldVersion <= 105 && newVersion > 105) {
                // Created without dmSent and dmAcked; step 107 adds them.
                driver.execute(null, """
                    |CREATE TABLE DeliveryOutcomeHourlyEntity (
                    |    networkId TEXT NOT NULL,
                    |    bucketStartMs INTEGER NOT NULL,
                    |    firstTry INTEGER NOT NULL DEFAULT 0,
                    |    retried INTEGER NOT NULL DEFAULT 0,
                    |    unknownTries INTEGER NOT NULL DEFAULT 0,
                    |    failed INTEGER NOT NULL DEFAULT 0,
                    |    PRIMARY KEY (networkId, bucketStartMs)
                    |)
                    """.trimMargin(), 0)
            }
            if (oldVersion <= 106 && newVersion > 106) {
                // Existing buckets start with 0 duplicates.
                driver.execute(null, "ALTER TABLE PacketCountHourlyEntity ADD COLUMN duplicates INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 107 && newVersion > 107) {
                // Both DM counters start at 0 in existing buckets.
                driver.execute(null, "ALTER TABLE DeliveryOutcomeHourlyEntity ADD COLUMN dmSent INTEGER NOT NULL DEFAULT 0", 0)
                driver.execute(null, "ALTER TABLE DeliveryOutcomeHourlyEntity ADD COLUMN dmAcked INTEGER NOT NULL DEFAULT 0", 0)
            }
            if (oldVersion <= 108 && newVersion > 108) {
                // txAttempts stays NULL for existing messages.
                driver.execute(null, "ALTER TABLE MessageEntity ADD COLUMN txAttempts INTEGER", 0)
            }
            // Each statement's row count from driver.execute is discarded, so the result is Unit
            // once all the applicable steps have run.
            return QueryResult.Unit
        }
  }
}
