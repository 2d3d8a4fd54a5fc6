/*
 * Builds the complete SQLite schema for a fresh database. The nested Schema's create runs one
 * CREATE TABLE per table, in alphabetical order, and then every CREATE INDEX, all through the same
 * SqlDriver with no bound parameters. The outer class just hands that driver to SQLDelight's
 * TransacterImpl, so transactions made through RambleDatabase run on it. Tables are not created in
 * foreign-key order, because SQLite resolves a REFERENCES target only when rows are written, so a
 * child table may come before its parent. Every index must come after the table it covers, which
 * is why all indexes follow the last CREATE TABLE.
 */
package chat.ramble.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import chat.ramble.db.RambleDatabase

// The Ramble database implementation. Its nested schema holds the statements that build every
// table and index when the database is first created.
internal class RambleDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), RambleDatabase {

  /**
   * The value type QueryResult.Value<Unit> makes this schema synchronous: create finishes its work
   * before it returns and hands back a result that is already complete, rather than one to await.
   */
  public class Schema : SqlSchema<QueryResult.Value<Unit>> {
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
  }
}
