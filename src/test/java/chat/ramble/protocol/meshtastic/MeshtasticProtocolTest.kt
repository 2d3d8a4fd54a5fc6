/*
 * Tests MeshtasticProtocol against DemoTransport and against ScriptedRadio, whose replies are
 * protobuf frames built with buildProto, with real SQLDelight repositories over one
 * RambleDatabase. connect saves the node row, subscribes to events before starting the protocol,
 * and returns only after HandshakeComplete. Tests then send through the protocol and either wait
 * for events or poll the database with eventually. Other tests call the packet parser, the channel
 * table and DeviceConfigSerializer directly with hand-encoded fields, covering wire types, packed
 * and unpacked lists, fixed32 addresses and base64 keys.
 */
package chat.ramble.protocol.meshtastic

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chat.ramble.connection.demo.DemoTransport
import chat.ramble.connection.multinode.AppChannel
import chat.ramble.connection.multinode.AppChannelTable
import chat.ramble.db.RambleDatabase
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SendState
import chat.ramble.domain.model.parseRouteHops
import chat.ramble.persistence.DatabaseDriverFactory
import chat.ramble.persistence.SqlDelightChannelAssignmentRepository
import chat.ramble.persistence.SqlDelightChannelRepository
import chat.ramble.persistence.SqlDelightContactRepository
import chat.ramble.persistence.SqlDelightMessageRepository
import chat.ramble.persistence.SqlDelightNetworkChannelRepository
import chat.ramble.persistence.SqlDelightNodeRepository
import chat.ramble.protocol.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs MeshtasticProtocol over the in-memory demo radio and over hand-built FromRadio frames,
 * with the app's SQLDelight repositories behind it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MeshtasticProtocolTest {
    private val db = RambleDatabase(DatabaseDriverFactory(ApplicationProvider.getApplicationContext()).createDriver())
    /**
     * Default dispatcher plus SupervisorJob: the protocol, the event waits and the contact
     * repository's work run on real threads, and one failing child does not cancel the others;
     * tearDown cancels the whole scope.
     */
    private val session = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val nodes = SqlDelightNodeRepository(db)
    private val messages = SqlDelightMessageRepository(db)
    private val contacts = SqlDelightContactRepository(db, session)
    private val assignments = SqlDelightChannelAssignmentRepository(db)

    /** Answers want_config and text packets with the frames [reply] builds. */
    private class ScriptedRadio(private val reply: (ByteArray) -> List<ByteArray>) : Transport {
        private val incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
        override val incomingBytes: Flow<ByteArray> = incoming
        override val isConnected = true
        override suspend fun connect() {}
        override suspend fun disconnect() {}
        override suspend fun send(bytes: ByteArray) = reply(bytes).forEach { incoming.emit(it) }
    }

    /**
     * Every connected transport is kept here so that tearDown can disconnect it before it cancels
     * the session.
     */
    private val transports = mutableListOf<Transport>()

    @After
    fun tearDown() = runBlocking {
        transports.forEach { it.disconnect() }
        session.cancel()
    }

    private suspend fun connect(transport: Transport): MeshtasticProtocol {
        nodes.save(
            Node(NODE, NodeProtocol.MESHTASTIC, ConnectionType.TCP, "Demo", "DEMO",
                connectionParams = ConnectionParams.Tcp("demo", 4403), slotIndex = 0, networkId = NETWORK),
        )
        transport.connect()
        transports += transport
        val protocol = MeshtasticProtocol(
            NODE, transport, nodes, SqlDelightChannelRepository(db), assignments,
            SqlDelightNetworkChannelRepository(db), messages, contacts, DebugLogManager(),
        )
        // UNDISPATCHED starts collecting events at once, before start is launched, so an early
        // HandshakeComplete cannot be missed; if none arrives, the wait fails after 5 seconds.
        val done = session.async(start = CoroutineStart.UNDISPATCHED) {
            protocol.events.first { it is ProtocolEvent.HandshakeComplete }
        }
        session.launch { protocol.start(session) }
        withTimeout(5_000) { done.await() }
        return protocol
    }

    /**
     * Calls read every 50 ms until it returns non-null and then gives back that value; after 10
     * seconds withTimeout throws, which fails the test.
     */
    private suspend fun <T : Any> eventually(read: suspend () -> T?): T = withTimeout(10_000) {
        var value = read()
        while (value == null) {
            delay(50)
            value = read()
        }
        value
    }

    @Test
    fun handshakeWithTheDemoRadioStoresItsContactsAndPrimaryChannel() = runBlocking {
        val protocol = connect(DemoTransport())

        assertEquals(0xDE000001L, protocol.myNodeId.value)
        // Contacts are stored asynchronously, so the test polls until exactly five are present.
        val stored = eventually { contacts.getAll().takeIf { it.size == 5 } }
        assertEquals(setOf("ALFA", "BRVO", "CHRL", "DLTA", "ECHO"), stored.map { it.shortName }.toSet())
        assertTrue(stored.all { it.protocol == NodeProtocol.MESHTASTIC && it.publicKey != null })
        assertNotNull(assignments.getByNodeAndSlot(NODE, 0))
    }

    @Test
    fun aChannelTextIsStoredAndTheDemoAckMarksItRepeatedByAlfa() = runBlocking {
        val protocol = connect(DemoTransport())
        // Subscribes to outgoing MessageReceived events before the send, so the stored id of the
        // sent text can be captured.
        val sent = session.async(start = CoroutineStart.UNDISPATCHED) {
            protocol.events.filterIsInstance<ProtocolEvent.MessageReceived>().first { it.message.isOutgoing }.message
        }
        protocol.sendTextMessage(channelIndex = 0, text = "hello mesh")

        val id = withTimeout(5_000) { sent.await() }.id
        // The demo ack arrives later, so this polls until the stored message reaches REPEATED
        // before checking its body and relays.
        val acked = eventually { messages.getById(id)?.takeIf { it.sendState == SendState.REPEATED } }
        assertEquals("hello mesh", acked.body)
        assertEquals(listOf("ab01cd02"), acked.relays.map { it.hexId })
    }

    @Test
    fun aTracerouteToAlfaComesBackAsAnOutgoingRouteThroughTheRelays() = runBlocking {
        val protocol = connect(DemoTransport())
        val reply = session.async(start = CoroutineStart.UNDISPATCHED) {
            protocol.events.filterIsInstance<ProtocolEvent.ActivityReceived>()
                .first { it.record.packetType == ActivityType.TRACEROUTE }.record
        }
        protocol.sendTraceroute("ab01cd02", 0xAB01CD02L, channelIndex = 0, hopLimit = 3)

        val record = withTimeout(10_000) { reply.await() }
        assertTrue(record.isOutgoing)
        assertNotNull(record.roundTripMs)
        val relays = setOf("ab01cd04", "ab01cd05", "ab01cd06")
        // Hops from both directions are checked together; each one must be a demo relay and carry
        // an SNR.
        val hops = parseRouteHops(record.routeData) + parseRouteHops(record.routeBackData)
        assertTrue(hops.isNotEmpty() && hops.all { it.hexId in relays && it.snrDb != null })
    }

    @Test
    fun aTracerouteReplyFrameDecodesBothRoutesWithTheirSnr() {
        // route and snr_towards are packed into one length-delimited field, while route_back and
        // snr_back each appear as one unpacked entry, so the parser must decode both forms into
        // the same kind of list.
        val routeDiscovery = buildProto {
            writeTag(1, WIRE_LEN) // route, packed
            writeBytes(buildProto { writeFixed32(0xAB01CD04L.toInt()) })
            writeTag(2, WIRE_LEN) // snr_towards, packed
            writeBytes(buildProto { writeVarint(30); writeVarint(40) })
            writeTag(3, WIRE_FIXED32) // route_back, one unpacked entry
            writeFixed32(0xAB01CD05L.toInt())
            writeTag(4, WIRE_VARINT) // snr_back, one unpacked entry
            writeVarint(20)
        }
        // The data message carries the route discovery in field 2 and the fixed32 value 1234 in
        // field 6, which the parser returns as requestId.
        val data = buildProto {
            writeTag(1, WIRE_VARINT); writeVarint(70)
            writeTag(2, WIRE_LEN); writeBytes(routeDiscovery)
            writeTag(6, WIRE_FIXED32); writeFixed32(1234)
        }
        // fromRadioPacket sets the sender to 0xAB01CD02, and the parser reports it as the 8-digit
        // lowercase hex ab01cd02.
        val event = MeshtasticPacketParser.parse(NODE, fromRadioPacket(from = 0xAB01CD02L, to = MY_NUM, data = data))

        event as MeshtasticPacketParser.Event.TracerouteReceived
        assertEquals("ab01cd02", event.fromHex)
        assertEquals(listOf("ab01cd04"), event.routeHexIds)
        assertEquals(listOf(30, 40), event.snrRawValues)
        assertEquals(listOf("ab01cd05"), event.routeBackHexIds)
        assertEquals(listOf(20), event.snrBackRawValues)
        assertEquals(1234L, event.requestId)
    }

    @Test
    fun aOneByteKeyIndexStandsForThePublishedDefaultKey() {
        val table = AppChannelTable(NodeProtocol.MESHTASTIC)
        table.put(AppChannel(index = 1, name = "LongFast", secret = byteArrayOf(1)))

        // LongFast on the default key has the well-known channel hash 8.
        assertEquals(8, table.hash(table[1]!!))
        // expandKey turns the one-byte index into a full key, and maxBitsFor treats that expanded
        // key as the public default key.
        val expanded = MeshtasticChannelCipher.expandKey(byteArrayOf(1))
        assertEquals(PositionPrecisionLimits.MAX_BITS_PUBLIC_KEY, PositionPrecisionLimits.maxBitsFor(expanded))
    }

    @Test
    fun aMalformedFrameIsDroppedAndTheHandshakeStillCompletes() = runBlocking {
        // A packet field whose length runs past the end of the frame.
        val truncated = byteArrayOf(0x12, 0x20, 0x0D, 0x01)
        assertSame(MeshtasticPacketParser.Event.Unknown, MeshtasticPacketParser.parse(NODE, truncated))
        // The bad frame comes first in the reply to want_config, ahead of my_info and
        // config_complete.
        val radio = ScriptedRadio { toRadio ->
            wantConfigId(toRadio)?.let { listOf(truncated, myInfo(), configComplete(it)) } ?: emptyList()
        }

        // connect returns only once config_complete, sent after the bad frame, was handled.
        val protocol = connect(radio)

        assertEquals(MY_NUM, protocol.myNodeId.value)
    }

    @Test
    fun aRoutingErrorAckFailsTheDirectMessageWithItsReason() = runBlocking {
        // Answers want_config with my_info and config_complete, and answers any outgoing packet
        // with a routing ack for its id carrying error reason 5, which the stored message shows as
        // MAX_RETRANSMIT.
        val radio = ScriptedRadio { toRadio ->
            wantConfigId(toRadio)?.let { listOf(myInfo(), configComplete(it)) }
                ?: packetId(toRadio)?.let { listOf(routingAck(requestId = it, errorReason = 5)) }
                ?: emptyList()
        }
        val protocol = connect(radio)
        val sent = session.async(start = CoroutineStart.UNDISPATCHED) {
            protocol.events.filterIsInstance<ProtocolEvent.MessageReceived>().first { it.message.isOutgoing }.message
        }
        protocol.sendDirectMessage("ab01cd02", 0xAB01CD02L, "are you there?", fromContactId = null)

        val id = withTimeout(5_000) { sent.await() }.id
        val failed = eventually { messages.getById(id)?.takeIf { it.sendState == SendState.FAILED } }
        assertEquals("MAX_RETRANSMIT", failed.sendError)
        assertEquals("ab01cd02", failed.toHexId)
    }

    @Test
    fun aPingIsAnsweredByThePingedNodesAckThatFollowsOurRadiosImplicitAck() = runBlocking {
        // Every outgoing packet gets two acks, the first from MY_NUM and then one from the pinged
        // node; the first PING record must come from ab01cd02, so our own radio's ack does not
        // count as the answer.
        val radio = ScriptedRadio { toRadio ->
            wantConfigId(toRadio)?.let { listOf(myInfo(), configComplete(it)) }
                ?: packetId(toRadio)?.let { listOf(routingAck(requestId = it, errorReason = 0, from = MY_NUM), routingAck(requestId = it, errorReason = 0)) }
                ?: emptyList()
        }
        val protocol = connect(radio)
        val answer = session.async(start = CoroutineStart.UNDISPATCHED) {
            protocol.events.filterIsInstance<ProtocolEvent.ActivityReceived>().first { it.record.packetType == ActivityType.PING }.record
        }
        protocol.sendPing("ab01cd02", 0xAB01CD02L)

        val record = withTimeout(5_000) { answer.await() }
        assertEquals("ab01cd02", record.fromContactId)
        assertNotNull(record.roundTripMs)
    }

    @Test
    fun aStaticAddressInTheRawConfigEditorIsReadAndWrittenAsFixed32() {
        // Builds a network section with field 7 set to 1 and a nested field 8 whose field 1 holds
        // the address as fixed32.
        val network = { ip: Long ->
            buildProto {
                writeTag(7, WIRE_VARINT); writeVarint(1) // address_mode STATIC
                writeTag(8, WIRE_LEN); writeBytes(buildProto { writeTag(1, WIRE_FIXED32); writeFixed32(ip.toInt()) })
            }
        }
        // 192.168.1.200, then 192.168.1.201, lowest byte first.
        val raw = DeviceConfigSerializer.RawDeviceConfig(configs = mapOf(3 to network(0xC801A8C0L)))
        val shown = DeviceConfigSerializer.toJson(raw)
        // 0xC801A8C0 read as unsigned is 3355551936; the edit adds 16777216 (0x01000000) to reach
        // 3372329152, which is 0xC901A8C0.
        assertTrue(shown, "\"ip\": 3355551936" in shown)

        // The single change's section bytes must equal a fresh fixed32 encoding of the new
        // address, not a varint.
        val change = DeviceConfigSerializer.computeChanges(raw, shown.replace("3355551936", "3372329152")).single()
        assertArrayEquals(network(0xC901A8C0L), (change as DeviceConfigSerializer.SectionChange.Config).sectionBytes)
    }

    @Test
    fun anEditedAirQualityIntervalIsWrittenToItsOwnField() {
        val telemetry = { secs: Long ->
            buildProto {
                writeTag(6, WIRE_VARINT); writeVarint(1) // air_quality_enabled
                writeTag(7, WIRE_VARINT); writeVarint(secs) // air_quality_interval
            }
        }
        val raw = DeviceConfigSerializer.RawDeviceConfig(moduleConfigs = mapOf(5 to telemetry(900)))
        // The edit is made on the JSON text, and the single resulting ModuleConfig change must
        // keep field 6 and write 600 to field 7.
        val edited = DeviceConfigSerializer.toJson(raw).replace("\"airQualityInterval\": 900", "\"airQualityInterval\": 600")

        val change = DeviceConfigSerializer.computeChanges(raw, edited).single()
        assertArrayEquals(telemetry(600), (change as DeviceConfigSerializer.SectionChange.ModuleConfig).sectionBytes)
    }

    @Test
    fun aPackedIgnoreListKeepsEveryNodeThroughALoraRewrite() {
        // Field 103 packs two varints: 0x1111 (4369) and 0xAB01CD02 (2869021954), the second above
        // the signed 32-bit range.
        val lora = buildProto {
            writeTag(103, WIRE_LEN) // ignore_incoming, packed
            writeBytes(buildProto { writeVarint(0x1111L); writeVarint(0xAB01CD02L) })
        }
        val rewritten = DeviceConfigSerializer.buildLoRaRadioOverrides(lora, codingRate = 5, txPower = 20)

        val shown = Json.parseToJsonElement(DeviceConfigSerializer.toJson(DeviceConfigSerializer.RawDeviceConfig(configs = mapOf(5 to rewritten))))
        // Read back as a JSON array, both ignored nodes must survive the coding-rate and power
        // rewrite as unsigned values.
        assertEquals("[4369,2869021954]", shown.jsonObject["config"]!!.jsonObject["lora"]!!.jsonObject["ignoreIncoming"].toString())
    }

    @Test
    fun aMistypedBase64KeyInTheRawConfigEditorFailsTheEdit() {
        // The psk is the single byte 1, shown as base64 AQ==, and the private key is 32 bytes of
        // 7, whose base64 begins BwcH.
        val channel = buildProto {
            writeTag(2, WIRE_LEN); writeBytes(buildProto { writeTag(2, WIRE_LEN); writeBytes(byteArrayOf(1)) }) // psk AQ==
            writeTag(3, WIRE_VARINT); writeVarint(1) // PRIMARY
        }
        val security = buildProto { writeTag(2, WIRE_LEN); writeBytes(ByteArray(32) { 7 }) } // private_key
        val raw = DeviceConfigSerializer.RawDeviceConfig(configs = mapOf(7 to security), channels = mapOf(0 to channel))
        val shown = DeviceConfigSerializer.toJson(raw)

        // Either edit must fail rather than write an empty key.
        assertThrows(IllegalArgumentException::class.java) { DeviceConfigSerializer.computeChanges(raw, shown.replace("\"AQ==\"", "\"AQ=\"")) }
        // replace turns every BwcH in the key text into B#cH, and # is not a base64 character.
        assertThrows(IllegalArgumentException::class.java) { DeviceConfigSerializer.computeChanges(raw, shown.replace("BwcH", "B#cH")) }
    }

    /**
     * Walks the top-level ToRadio fields and returns the varint in field 3, skipping all other
     * fields; null means the frame is not a config request.
     */
    private fun wantConfigId(toRadio: ByteArray): Long? {
        val reader = ProtoReader(toRadio)
        while (reader.hasNext()) {
            if (reader.readTag() == 3) return reader.readVarint()
            reader.skipCurrent()
        }
        return null
    }

    /**
     * Looks inside field 1 for the packet's fixed32 id in field 6 and masks it to an unsigned
     * Long; null means the frame carries no packet.
     */
    private fun packetId(toRadio: ByteArray): Long? {
        val reader = ProtoReader(toRadio)
        while (reader.hasNext()) {
            if (reader.readTag() != 1) { reader.skipCurrent(); continue }
            val packet = ProtoReader(reader.readBytes())
            while (packet.hasNext()) {
                if (packet.readTag() == 6) return packet.readFixed32().toLong() and 0xFFFFFFFFL
                packet.skipCurrent()
            }
        }
        return null
    }

    /**
     * my_info is field 3, holding MY_NUM in its field 1.
     */
    private fun myInfo() = buildProto {
        writeTag(3, WIRE_LEN)
        writeBytes(buildProto { writeTag(1, WIRE_VARINT); writeVarint(MY_NUM) })
    }

    /**
     * Echoes the want_config id back in field 7.
     */
    private fun configComplete(id: Long) = buildProto { writeTag(7, WIRE_VARINT); writeVarint(id) }

    /**
     * The data has field 1 set to 5, a routing payload with errorReason in its field 3, and the
     * acked packet's id as the fixed32 in field 6.
     */
    private fun routingAck(requestId: Long, errorReason: Int, from: Long = 0xAB01CD02L) = fromRadioPacket(
        from = from,
        to = MY_NUM,
        data = buildProto {
            writeTag(1, WIRE_VARINT); writeVarint(5)
            writeTag(2, WIRE_LEN); writeBytes(buildProto { writeTag(3, WIRE_VARINT); writeVarint(errorReason.toLong()) })
            writeTag(6, WIRE_FIXED32); writeFixed32(requestId.toInt())
        },
    )

    /**
     * FromRadio field 2 wraps a packet: from and to as fixed32, the data in field 4, and a fixed
     * packet id of 4321 in field 6.
     */
    private fun fromRadioPacket(from: Long, to: Long, data: ByteArray) = buildProto {
        writeTag(2, WIRE_LEN)
        writeBytes(buildProto {
            writeTag(1, WIRE_FIXED32); writeFixed32(from.toInt())
            writeTag(2, WIRE_FIXED32); writeFixed32(to.toInt())
            writeTag(4, WIRE_LEN); writeBytes(data)
            writeTag(6, WIRE_FIXED32); writeFixed32(4321)
        })
    }

    private companion object {
        const val NODE = "node-1"
        const val NETWORK = "net-1"
        const val MY_NUM = 0x1A2B3C4DL
    }
}
