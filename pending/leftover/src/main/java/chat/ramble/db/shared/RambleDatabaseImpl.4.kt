/*
 * Implements the generated RambleDatabase on top of a SQLDelight transacter and defines its SQLite
 * schema at version 109. There are two ways in. Schema.create builds a brand-new database in a
 * single pass of CREATE TABLE and CREATE INDEX statements. Schema.migrate upgrades an existing
 * database: it splits the version range at each after-version callback and passes each slice to
 * migrateInternal. migrateInternal is one long run of guarded blocks, where block k turns a
 * version-k schema into version k + 1. Every block reads tables and columns left by the blocks
 * before it, so they must stay in ascending order, and new work is appended at the end. Both
 * live in the built RambleDatabaseImpl.kt; this file keeps only version and create.
 */
package chat.ramble.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import chat.ramble.db.RambleDatabase

// The nested Schema object creates the database tables; the built RambleDatabaseImpl.kt migrates
// them one schema version at a time, running the after-version callbacks between the steps.
internal class RambleDatabaseImpl(
    driver: SqlDriver,
) : TransacterImpl(driver), RambleDatabase {

    /**
     * SqlSchema implementation that SQLDelight drivers consult, comparing version with the stored
     * schema version to choose between create and migrate. The QueryResult.Value type marks every
     * operation as synchronous, so each method has finished all its statements by the time it
     * returns QueryResult.Unit.
     */
    public object Schema : SqlSchema<QueryResult.Value<Unit>> {
        /**
         * Target version for both paths. Raising it needs a new guarded block in migrateInternal
         * keyed on the old value, since block 108 is the one that reaches 109. It also needs the
         * matching change in create, because a new install never runs any migration step.
         */
        override val version: Long
            get() = 109

        /**
         * Builds the whole current schema for a database that has no tables yet. Statements run in
         * listed order, but SQLite resolves REFERENCES targets only when rows are checked. That is
         * why NetworkChannelEntity may name ChannelEntity, and AprsStationEntity may name
         * IdentityEntity, before those tables are created. Each call passes a null identifier, so
         * the driver keeps no cached prepared statement, and 0 parameters because the SQL has no
         * placeholders. No CREATE uses IF NOT EXISTS, so this must not be run against a schema
         * that already holds these tables.
         */
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            // Node rows. The NOT NULL columns with defaults may be left out of inserts, and
            // connectionStateJson starts as a JSON object whose type is Disconnected. networkId is
            // ON DELETE SET NULL, so deleting a network detaches its nodes rather than removing
            // them. The nullable radio fields from usePreset to frequency stay NULL until a value
            // is written. frequency is an integer, in Hz since migration step 34.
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
            // Network rows. bandwidth and frequency are integers in Hz, as step 34 converted them,
            // so a value like 913875000 is stored exactly with no floating-point step.
            // publicChannelSlotIndex defaults to 0. keepSeparate and community default to 0 and
            // the empty string, so inserts that predate those columns still succeed.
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
            |    keepSeparate INTEGER NOT NULL DEFAULT 0,
            |    baud INTEGER
            |)
            """.trimMargin(), 0)
            // Plain index so that networks can be listed or filtered by protocol without scanning
            // the table.
            driver.execute(null, "CREATE INDEX idx_network_protocol ON NetworkEntity(protocol)", 0)
            // Links a library channel to a network. Deleting a network cascades its link rows.
            // channelId has no ON DELETE action, so with foreign keys enforced a ChannelEntity row
            // cannot be deleted while a link still names it.
            driver.execute(null, """
            |CREATE TABLE NetworkChannelEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    networkId TEXT NOT NULL REFERENCES NetworkEntity(id) ON DELETE CASCADE,
            |    channelId TEXT NOT NULL REFERENCES ChannelEntity(id),
            |    notificationLevel INTEGER NOT NULL DEFAULT 0,
            |    isMuted INTEGER NOT NULL DEFAULT 0,
            |    createdMs INTEGER NOT NULL DEFAULT 0,
            |    meshtasticHopLimit INTEGER,
            |    meshcoreRegion TEXT,
            |    isTelemetryChannel INTEGER NOT NULL DEFAULT 0,
            |    aprsPath TEXT
            |)
            """.trimMargin(), 0)
            // At most one link per (network, channel) pair. Step 59 builds link ids as
            // 'nc:<networkId>:<channelId>', which maps onto this pair one to one.
            driver.execute(null, "CREATE UNIQUE INDEX idx_network_channel_pair ON NetworkChannelEntity(networkId, channelId)", 0)
            // Partial index that holds only unmuted links, so a query filtered on isMuted = 0
            // reads just those rows.
            driver.execute(null, "CREATE INDEX idx_network_channel_unmuted ON NetworkChannelEntity(isMuted) WHERE isMuted = 0", 0)
            // Protocol-wide channel library. A channel is identified by its protocol, name and
            // psk, not by the node that carries it. Which node uses which slot lives in
            // ChannelAssignmentEntity.
            driver.execute(null, """
            |CREATE TABLE ChannelEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    protocol TEXT NOT NULL,
            |    name TEXT NOT NULL,
            |    psk BLOB,
            |    createdMs INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
            // Unique on (protocol, name, psk). SQLite treats NULLs as distinct in a unique index,
            // so two rows with the same protocol and name and a NULL psk are both accepted. Only
            // keys with a non-NULL psk are deduplicated by this index.
            driver.execute(null, "CREATE UNIQUE INDEX idx_channel_identity ON ChannelEntity(protocol, name, psk)", 0)
            // Places a library channel into a numbered slot on one node. Assignments cascade away
            // with their node. As with NetworkChannelEntity, the channelId reference has no delete
            // action.
            driver.execute(null, """
            |CREATE TABLE ChannelAssignmentEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    nodeId TEXT NOT NULL,
            |    channelId TEXT NOT NULL,
            |    slotIndex INTEGER NOT NULL,
            |    deviceReportedName TEXT NOT NULL DEFAULT '',
            |    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE,
            |    FOREIGN KEY (channelId) REFERENCES ChannelEntity(id)
            |)
            """.trimMargin(), 0)
            // One channel per (nodeId, slotIndex). Writing a second assignment into an occupied
            // slot violates this index rather than replacing the first one.
            driver.execute(null, "CREATE UNIQUE INDEX idx_assignment_slot ON ChannelAssignmentEntity(nodeId, slotIndex)", 0)
            // Finds every assignment that uses a given library channel, for example before that
            // channel is removed.
            driver.execute(null, "CREATE INDEX idx_assignment_channel ON ChannelAssignmentEntity(channelId)", 0)
            // Sender, channel, DM partner and reply target are stored as plain text ids with no
            // foreign keys. Deleting a contact, channel or message therefore leaves these columns
            // untouched, which is why steps 17 and 83 clean such references up by hand. Since step
            // 59, channelId holds the 'nc:<networkId>:<channelId>' key. embedsJson defaults to an
            // empty JSON array.
            driver.execute(null, """
            |CREATE TABLE MessageEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    nodeId TEXT NOT NULL,
            |    timestampMs INTEGER NOT NULL,
            |    replyToId TEXT,
            |    fromContactId TEXT NOT NULL,
            |    body TEXT NOT NULL,
            |    embedsJson TEXT NOT NULL DEFAULT '[]',
            |    channelId TEXT,
            |    dmContactId TEXT,
            |    isOutgoing INTEGER NOT NULL DEFAULT 0,
            |    snr REAL,
            |    rssi INTEGER,
            |    pathNodeIdsJson TEXT,
            |    relayNodeId TEXT,
            |    isRead INTEGER NOT NULL DEFAULT 0,
            |    senderName TEXT,
            |    packetId INTEGER,
            |    ackedAtMs INTEGER,
            |    sendError TEXT,
            |    nodeTimestampMs INTEGER,
            |    hopStart INTEGER
            |)
            """.trimMargin(), 0)
            // Newest-first messages per node, so a per-node timeline reads straight from the index
            // without sorting.
            driver.execute(null, "CREATE INDEX idx_message_node_ts\n    ON MessageEntity(nodeId, timestampMs DESC)", 0)
            // Partial index that covers only replies; rows with a NULL replyToId add nothing to
            // it.
            driver.execute(null, "CREATE INDEX idx_message_reply ON MessageEntity(replyToId) WHERE replyToId IS NOT NULL", 0)
            // Newest-first messages per sender, used for lookups by fromContactId.
            driver.execute(null, "CREATE INDEX idx_message_from ON MessageEntity(fromContactId, timestampMs DESC)", 0)
            // Per-DM-partner timeline in ascending time order, limited to rows that have a
            // partner.
            driver.execute(null, "CREATE INDEX idx_message_dm_ts ON MessageEntity(dmContactId, timestampMs) WHERE dmContactId IS NOT NULL", 0)
            // Holds only unread rows, keyed by direction and channel for unread counting. Marking
            // a message read removes it from this index.
            driver.execute(null, "CREATE INDEX idx_message_unread ON MessageEntity(isRead, isOutgoing, channelId) WHERE isRead = 0", 0)
            // Unread direct messages only: rows with no DM partner are excluded, as are read rows.
            driver.execute(null, "CREATE INDEX idx_message_unread_dm ON MessageEntity(isRead, isOutgoing, dmContactId) WHERE isRead = 0 AND dmContactId IS NOT NULL", 0)
            // Unread inbound messages keyed by channelId alone, so per-channel unread counts need
            // no isOutgoing column in the key.
            driver.execute(null, "CREATE INDEX idx_message_unread_channel ON MessageEntity(channelId)\nWHERE isRead = 0 AND isOutgoing = 0", 0)
            // One row per (channel key, contact), holding the latest time that contact was seen on
            // that channel. The composite key keeps a repeat sighting on the same row instead of
            // adding a second one.
            driver.execute(null, """
            |CREATE TABLE ChannelNodeSeenEntity (
            |    channelKey TEXT NOT NULL,
            |    contactId TEXT NOT NULL,
            |    lastSeenMs INTEGER NOT NULL,
            |    PRIMARY KEY (channelKey, contactId)
            |)
            """.trimMargin(), 0)
            // Lets all channel sightings of one contact be found or removed without scanning by
            // channelKey.
            driver.execute(null, "CREATE INDEX idx_channel_node_seen_contact ON ChannelNodeSeenEntity(contactId)", 0)
            // Log of received and sent packets per node. packetType holds the kind as text, such
            // as 'TRACEROUTE' or 'POSITION', which later steps filter on. routeData and
            // routeBackData hold comma-separated hop lists that step 79 parses. Like
            // MessageEntity, none of its id columns carry foreign keys.
            driver.execute(null, """
            |CREATE TABLE ActivityEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    nodeId TEXT NOT NULL,
            |    timestampMs INTEGER NOT NULL,
            |    packetType TEXT NOT NULL,
            |    fromHex TEXT NOT NULL,
            |    fromContactId TEXT,
            |    channelId TEXT,
            |    body TEXT NOT NULL DEFAULT '',
            |    embedsJson TEXT NOT NULL DEFAULT '[]',
            |    snr REAL,
            |    rssi INTEGER,
            |    advertPosition TEXT,
            |    routeData TEXT,
            |    routeBackData TEXT,
            |    roundTripMs INTEGER,
            |    hopStart INTEGER,
            |    hopLimit INTEGER,
            |    rxSnr REAL,
            |    targetSnr REAL,
            |    payloadJson TEXT,
            |    relayNodeId TEXT,
            |    isOutgoing INTEGER NOT NULL DEFAULT 0,
            |    isDirectedToUser INTEGER NOT NULL DEFAULT 0,
            |    relaysJson TEXT,
            |    routeBackPathsJson TEXT
            |)
            """.trimMargin(), 0)
            // Activity per channel in ascending time order, for reading a channel's history from
            // oldest to newest.
            driver.execute(null, "CREATE INDEX idx_activity_channel ON ActivityEntity(channelId, timestampMs ASC)", 0)
            // Newest-first activity per sender.
            driver.execute(null, "CREATE INDEX idx_activity_from ON ActivityEntity(fromContactId, timestampMs DESC)", 0)
            // Reads the newest packets of one packetType in order without sorting.
            driver.execute(null, "CREATE INDEX idx_activity_type_ts ON ActivityEntity(packetType, timestampMs DESC)", 0)
            // Contact ids are derived, not random. Step 29 sets them to the lowercase hex of
            // publicKey, or to 'mt:' plus the lowercase hexUserId when there is no key. Both
            // lastDm references become NULL when their network or node is deleted. Per-network
            // statistics live in ContactNetworkPresenceEntity, not here.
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
            |    lastDmNetworkId TEXT REFERENCES NetworkEntity(id) ON DELETE SET NULL,
            |    lastDmNodeId TEXT REFERENCES NodeEntity(id) ON DELETE SET NULL,
            |    signsPackets INTEGER NOT NULL DEFAULT 0,
            |    shortNameHint TEXT,
            |    aprsSymbol TEXT,
            |    aprsComment TEXT,
            |    aprsPhg TEXT,
            |    statusMessage TEXT,
            |    statusMessageUpdatedMs INTEGER,
            |    isMuted INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
            // Not a unique index: it only speeds lookups by publicKey.
            driver.execute(null, "CREATE INDEX idx_contact_pubkey ON ContactEntity(publicKey)", 0)
            // Speeds lookups by hexUserId. Steps 30 and 70 use this kind of match to find the
            // keyed contact that corresponds to an 'mt:' contact.
            driver.execute(null, "CREATE INDEX idx_contact_hex ON ContactEntity(hexUserId)", 0)
            // Device metrics over time per contact. With foreign keys enforced, these rows are
            // removed together with their contact through ON DELETE CASCADE.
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
            // Newest-first rows per contact, readable from the index without sorting.
            driver.execute(null, "CREATE INDEX idx_dev_hist_contact ON DeviceMetricsHistoryEntity(contactId, timestampMs DESC)", 0)
            // Environment readings per contact. channelId records the channel a reading arrived
            // on; step 66 backfills it for rows whose id ends in ':env'. The wind and rain columns
            // stay NULL unless a reading carries them.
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
            |    channelId TEXT,
            |    windSpeed REAL,
            |    windGust REAL,
            |    windDirection INTEGER,
            |    rain1h REAL,
            |    rain24h REAL,
            |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
            driver.execute(null, "CREATE INDEX idx_env_hist_contact ON EnvironmentMetricsHistoryEntity(contactId, timestampMs DESC)", 0)
            // Newest-first readings per channel.
            driver.execute(null, "CREATE INDEX idx_env_hist_channel ON EnvironmentMetricsHistoryEntity(channelId, timestampMs DESC)", 0)
            // Each row is a span from firstSeenMs to lastSeenMs at one integer position. The key
            // (contactId, firstSeenMs) allows only one span per contact to start at a given
            // moment, which step 70 has to respect when it merges contacts.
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
            // Orders a contact's spans by their latest sighting, newest first.
            driver.execute(null, "CREATE INDEX idx_pos_hist_contact ON PositionHistoryEntity(contactId, lastSeenMs DESC)", 0)
            // Signal statistics per (network, node, relay byte): a sample count, the RSSI mean and
            // variance, and the SNR mean. The row disappears when either its network or its node
            // is deleted.
            driver.execute(null, "CREATE TABLE RelayByteFingerprintEntity (\n    networkId TEXT NOT NULL,\n    nodeId TEXT NOT NULL,\n    relayByte TEXT NOT NULL,       -- 2-char lowercase hex, e.g. \"a0\"\n    sampleCount INTEGER NOT NULL DEFAULT 0,\n    rssiMean REAL,\n    rssiVar REAL NOT NULL DEFAULT 0,\n    snrMean REAL,\n    updatedMs INTEGER NOT NULL,\n    PRIMARY KEY (networkId, nodeId, relayByte),\n    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,\n    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE\n)", 0)
            // One row per contact per network. The recent* text fields default to the empty
            // string, and the cleanup steps 82 and 92 treat empty text, zero counters and NULL
            // statistics as a row that carries no data. lastNodeId is cleared when its node is
            // deleted, while the whole row cascades with its contact or its network.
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
            // Finds all per-network presence rows of one contact.
            driver.execute(null, "CREATE INDEX idx_presence_contact ON ContactNetworkPresenceEntity(contactId)", 0)
            // Finds all contacts present on one network.
            driver.execute(null, "CREATE INDEX idx_presence_network ON ContactNetworkPresenceEntity(networkId)", 0)
            // Directed edges from fromHex to toHex within a network, so a reversed pair is a
            // separate row. observationCount starts at 1. snrMean is maintained together with
            // snrCount and snrUpdatedMs.
            driver.execute(null, "CREATE TABLE NeighborEdgeEntity (\n    networkId TEXT NOT NULL,\n    fromHex TEXT NOT NULL,\n    toHex TEXT NOT NULL,\n    lastSeenMs INTEGER NOT NULL,\n    observationCount INTEGER NOT NULL DEFAULT 1,\n    snrMean REAL,\n    snrCount INTEGER NOT NULL DEFAULT 0,\n    snrUpdatedMs INTEGER,\n    PRIMARY KEY (networkId, fromHex, toHex),\n    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE\n)", 0)
            // Together with the two following indexes, covers a whole network and each end of an
            // edge, so both outgoing and incoming neighbours can be looked up.
            driver.execute(null, "CREATE INDEX idx_neighbor_edge_network ON NeighborEdgeEntity(networkId)", 0)
            driver.execute(null, "CREATE INDEX idx_neighbor_edge_from ON NeighborEdgeEntity(networkId, fromHex)", 0)
            driver.execute(null, "CREATE INDEX idx_neighbor_edge_to ON NeighborEdgeEntity(networkId, toHex)", 0)
            // Noise floor and channel utilization samples per node. Rows cascade with both their
            // network and their node.
            driver.execute(null, "CREATE TABLE RadioQualitySampleEntity (\n    id TEXT NOT NULL PRIMARY KEY,\n    networkId TEXT NOT NULL,\n    nodeId TEXT NOT NULL,\n    timestampMs INTEGER NOT NULL,\n    noiseFloorDbm INTEGER,\n    channelUtilization REAL,\n    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,\n    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE\n)", 0)
            // Newest-first samples of one node within one network.
            driver.execute(null, "CREATE INDEX idx_radio_quality_node\n    ON RadioQualitySampleEntity(networkId, nodeId, timestampMs DESC)", 0)
            // Newest-first samples across a whole network.
            driver.execute(null, "CREATE INDEX idx_radio_quality_network\n    ON RadioQualitySampleEntity(networkId, timestampMs DESC)", 0)
            // Only contactId is a foreign key. networkId and nodeId are plain text, so samples
            // outlive deletion of their network or node; step 62 removes them by networkId and
            // step 83 by contactId.
            driver.execute(null, """
            |CREATE TABLE SignalSampleEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    contactId TEXT NOT NULL,
            |    timestampMs INTEGER NOT NULL,
            |    rssi INTEGER,
            |    snr REAL,
            |    networkId TEXT,
            |    nodeId TEXT,
            |    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
            // Newest-first samples per contact.
            driver.execute(null, "CREATE INDEX idx_signal_sample_contact ON SignalSampleEntity(contactId, timestampMs DESC)", 0)
            // Newest-first samples per network, for rows that carry a networkId.
            driver.execute(null, "CREATE INDEX idx_signal_sample_network ON SignalSampleEntity(networkId, timestampMs DESC)", 0)
            // relayHex holds a short lowercase hex suffix of the relaying node; step 63 fills it
            // with the last two characters. Rows cascade with their network and their node.
            driver.execute(null, "CREATE TABLE RelaySignalSampleEntity (\n    id TEXT NOT NULL PRIMARY KEY,\n    networkId TEXT NOT NULL,\n    nodeId TEXT NOT NULL,\n    relayHex TEXT NOT NULL,\n    timestampMs INTEGER NOT NULL,\n    rssi INTEGER,\n    snr REAL,\n    FOREIGN KEY (networkId) REFERENCES NetworkEntity(id) ON DELETE CASCADE,\n    FOREIGN KEY (nodeId) REFERENCES NodeEntity(id) ON DELETE CASCADE\n)", 0)
            // Newest-first samples per relay within a network.
            driver.execute(null, "CREATE INDEX idx_relay_signal_relay\n    ON RelaySignalSampleEntity(networkId, relayHex, timestampMs DESC)", 0)
            // Newest-first relay samples across a network.
            driver.execute(null, "CREATE INDEX idx_relay_signal_network\n    ON RelaySignalSampleEntity(networkId, timestampMs DESC)", 0)
            // One row per inbound packet, holding its hop count. networkId and nodeId are plain
            // text with no foreign keys; only contactId cascades.
            driver.execute(null, "CREATE TABLE HopSampleEntity (\n    id TEXT NOT NULL PRIMARY KEY,\n    contactId TEXT NOT NULL,\n    timestampMs INTEGER NOT NULL,\n    hops INTEGER NOT NULL,\n    networkId TEXT,\n    nodeId TEXT,\n    FOREIGN KEY (contactId) REFERENCES ContactEntity(id) ON DELETE CASCADE\n)", 0)
            // Newest-first hop samples per contact.
            driver.execute(null, "CREATE INDEX idx_hop_sample_contact ON HopSampleEntity(contactId, timestampMs DESC)", 0)
            // direction is free text; the step 79 backfill writes 'INBOUND'. pathJson holds a JSON
            // array of hop ids, and linkSnrJson and rxSnr may be NULL.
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
            // Newest-first observations per contact.
            driver.execute(null, "CREATE INDEX idx_path_observation_contact ON PathObservationEntity(contactId, timestampMs DESC)", 0)
            // Unique on contact, direction, time and path, so inserting the same observation twice
            // is rejected. Step 79 relies on this together with INSERT OR IGNORE.
            driver.execute(null, "CREATE UNIQUE INDEX idx_path_observation_unique\n    ON PathObservationEntity(contactId, direction, timestampMs, pathJson)", 0)
            // Counters per network per hour. bucketStartMs is a timestamp floored to a whole hour,
            // as step 96 computes it, and the composite key allows one row per bucket.
            driver.execute(null, "CREATE TABLE PacketCountHourlyEntity (\n    networkId TEXT NOT NULL,\n    bucketStartMs INTEGER NOT NULL,\n    count INTEGER NOT NULL DEFAULT 0,\n    duplicates INTEGER NOT NULL DEFAULT 0,\n    PRIMARY KEY (networkId, bucketStartMs)\n)", 0)
            // Counters per contact, day and category. dayStartMs is the start of a local calendar
            // day expressed in UTC milliseconds, as step 98 derives it.
            driver.execute(null, "CREATE TABLE PacketCountDailyEntity (\n    contactId TEXT NOT NULL,\n    dayStartMs INTEGER NOT NULL,\n    category TEXT NOT NULL,\n    count INTEGER NOT NULL DEFAULT 0,\n    PRIMARY KEY (contactId, dayStartMs, category)\n)", 0)
            // One row per device, keyed by deviceId. capabilities and slots are BLOBs and may be
            // NULL, and lastConnectedMs defaults to 0.
            driver.execute(null, "CREATE TABLE MultiNodeDeviceEntity (\n    deviceId TEXT NOT NULL PRIMARY KEY,\n    name TEXT NOT NULL,\n    linkJson TEXT NOT NULL,\n    hwModel TEXT NOT NULL DEFAULT '',\n    fwVersion TEXT NOT NULL DEFAULT '',\n    capabilities BLOB,\n    slots BLOB,\n    lastConnectedMs INTEGER NOT NULL DEFAULT 0\n)", 0)
            // A pin belongs to a contact within one conversation, and the composite key allows one
            // pin per pair. hiddenAtMs is NULL while the pin is not hidden.
            driver.execute(null, "CREATE TABLE ContactPinEntity (\n    contactId TEXT NOT NULL,\n    conversationKey TEXT NOT NULL,\n    pinType TEXT NOT NULL,\n    hiddenAtMs INTEGER,\n    PRIMARY KEY (contactId, conversationKey)\n)", 0)
            // Events per message. messageId is not a foreign key, so events remain until they are
            // deleted explicitly.
            driver.execute(null, "CREATE TABLE DeliveryEventEntity (\n    id TEXT NOT NULL PRIMARY KEY,\n    messageId TEXT NOT NULL,\n    kind TEXT NOT NULL,\n    timestampMs INTEGER NOT NULL,\n    fromContactId TEXT,\n    errorCode INTEGER\n)", 0)
            // Fetches all delivery events of one message.
            driver.execute(null, "CREATE INDEX idx_delivery_event_message ON DeliveryEventEntity(messageId)", 0)
            // One station setup per identity, removed with the identity. beaconMode defaults to
            // 'OFF', ambiguity to 2, and the startup flags to 0.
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
            |    noGate INTEGER NOT NULL DEFAULT 0,
            |    beaconOnStartup INTEGER NOT NULL DEFAULT 0,
            |    beaconedOnStartup INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
            // Each SSID belongs to at most one station, so two identities cannot claim the same
            // SSID.
            driver.execute(null, "CREATE UNIQUE INDEX idx_aprs_station_ssid ON AprsStationEntity(ssid)", 0)
            // Raw received packet text, one row per message id.
            driver.execute(null, "CREATE TABLE AprsRawPacketEntity (\n    messageId TEXT NOT NULL PRIMARY KEY,\n    tnc2 TEXT NOT NULL,\n    timestampMs INTEGER NOT NULL\n)", 0)
            // Keyed by the callSsid text. The counters start at 0, and lastPath, relayOf and fill
            // may be NULL.
            driver.execute(null, """
            |CREATE TABLE AprsDigipeaterEntity (
            |    callSsid TEXT NOT NULL PRIMARY KEY,
            |    wide1Count INTEGER NOT NULL DEFAULT 0,
            |    wide2Count INTEGER NOT NULL DEFAULT 0,
            |    lastSeenMs INTEGER NOT NULL,
            |    lastPath TEXT, relayOf TEXT,
            |    count1 INTEGER NOT NULL DEFAULT 0,
            |    count2 INTEGER NOT NULL DEFAULT 0,
            |    fill TEXT
            |)
            """.trimMargin(), 0)
            // isDeleted is a flag column, so a deleted waypoint can remain as a row with isDeleted
            // = 1. updatedMs is required on every write.
            driver.execute(null, "CREATE TABLE WaypointEntity (\n    id TEXT NOT NULL PRIMARY KEY,\n    networkId TEXT NOT NULL,\n    protocol TEXT NOT NULL,\n    name TEXT NOT NULL,\n    description TEXT,\n    latitude REAL NOT NULL,\n    longitude REAL NOT NULL,\n    icon TEXT,\n    ownerContactId TEXT,\n    expiresMs INTEGER,\n    lockedToContactId TEXT,\n    isDeleted INTEGER NOT NULL DEFAULT 0,\n    updatedMs INTEGER NOT NULL\n)", 0)
            // Reads a network's waypoints ordered by update time.
            driver.execute(null, "CREATE INDEX idx_waypoint_network ON WaypointEntity(networkId, updatedMs)", 0)
            // contactId alone is the key, so each contact belongs to at most one group; contacts
            // that share a groupId form that group.
            driver.execute(null, "CREATE TABLE ContactLinkEntity (\n    contactId TEXT NOT NULL PRIMARY KEY,\n    groupId TEXT NOT NULL,\n    linkedMs INTEGER NOT NULL\n)", 0)
            // Lists all members of one group.
            driver.execute(null, "CREATE INDEX idx_contact_link_group ON ContactLinkEntity(groupId)", 0)
            // Hourly counters per network, keyed like PacketCountHourlyEntity. Every counter
            // defaults to 0, so an upsert only has to name the counter it changes.
            driver.execute(null, "CREATE TABLE DeliveryOutcomeHourlyEntity (\n    networkId TEXT NOT NULL,\n    bucketStartMs INTEGER NOT NULL,\n    firstTry INTEGER NOT NULL DEFAULT 0,\n    retried INTEGER NOT NULL DEFAULT 0,\n    unknownTries INTEGER NOT NULL DEFAULT 0,\n    failed INTEGER NOT NULL DEFAULT 0,\n    dmSent INTEGER NOT NULL DEFAULT 0,\n    dmAcked INTEGER NOT NULL DEFAULT 0,\n    PRIMARY KEY (networkId, bucketStartMs)\n)", 0)
            // privateKey is required and unique, so the same key cannot be stored as two
            // identities, while publicKey may be NULL. protocol defaults to 'MESHTASTIC', the same
            // default step 80 gives to older rows.
            driver.execute(null, """
            |CREATE TABLE IdentityEntity (
            |    id TEXT NOT NULL PRIMARY KEY,
            |    name TEXT NOT NULL DEFAULT '',
            |    shortName TEXT NOT NULL DEFAULT '',
            |    publicKey BLOB,
            |    privateKey BLOB NOT NULL,
            |    createdAtMs INTEGER NOT NULL,
            |    updatedAtMs INTEGER NOT NULL,
            |    protocol TEXT NOT NULL DEFAULT 'MESHTASTIC',
            |    longName TEXT NOT NULL DEFAULT ''
            |)
            """.trimMargin(), 0)
            // Enforces the one-identity-per-private-key rule at insert time.
            driver.execute(null, "CREATE UNIQUE INDEX idx_identity_private_key ON IdentityEntity(privateKey)", 0)
            // Non-unique lookup of identities by publicKey.
            driver.execute(null, "CREATE INDEX idx_identity_public_key ON IdentityEntity(publicKey)", 0)
            // Lists identities by protocol.
            driver.execute(null, "CREATE INDEX idx_identity_protocol ON IdentityEntity(protocol)", 0)
            // Heard beacons with their counters: heardCount starts at 1, and firstHeardMs and
            // lastHeardMs bound the period during which the beacon was heard. lastHeardNodeId is
            // cleared if that node is deleted. ignoredAtMs stays NULL unless it is set.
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
            // Supports queries ordered or filtered by lastHeardMs.
            driver.execute(null, "CREATE INDEX idx_mesh_beacon_last_heard ON MeshBeaconEntity(lastHeardMs)", 0)
            // Generic string key-value store, one value per key.
            driver.execute(null, "CREATE TABLE AppStateEntity (\n    key TEXT NOT NULL PRIMARY KEY,\n    value TEXT NOT NULL\n)", 0)
            // Region names, keyed by name; createdMs defaults to 0.
            driver.execute(null, "CREATE TABLE MeshCoreRegionEntity (\n    name TEXT NOT NULL PRIMARY KEY,\n    createdMs INTEGER NOT NULL DEFAULT 0\n)", 0)
            // Each statement's row count from driver.execute is discarded, so the only result is
            // Unit once every table and index has been created.
            return QueryResult.Unit
        }
    }
}
