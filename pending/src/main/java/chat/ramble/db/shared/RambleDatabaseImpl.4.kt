/*
 * Implements the generated RambleDatabase on top of a SQLDelight transacter and defines its SQLite
 * schema at version 109. There are two ways in. Schema.create builds a brand-new database in a
 * single pass of CREATE TABLE and CREATE INDEX statements. Schema.migrate upgrades an existing
 * database: it splits the version range at each after-version callback and passes each slice to
 * migrateInternal. migrateInternal is one long run of guarded blocks, where block k turns a
 * version-k schema into version k + 1. Every block reads tables and columns left by the blocks
 * before it, so they must stay in ascending order, and new work is appended at the end.
 */
package chat.ramble.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import chat.ramble.db.RambleDatabase

// The nested Schema object creates the database tables and migrates them one schema
// version at a time, running the after-version callbacks between the steps.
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
