/*
 * Simulates a mesh radio node entirely in memory, so the app can run a full session with no radio
 * attached. Outgoing ToRadio bytes passed to send are parsed into a ToRadioIntent, and each intent
 * launches a delayed coroutine that emits hand-built FromRadio protobuf frames into incomingBytes.
 * A config request replays a fixed handshake: node info, contacts, LoRa config, the primary
 * channel, then config-complete, after which periodic ambient channel chatter starts. connect must
 * run first, because every responder launches in the scope it creates. disconnect cancels that
 * scope, which stops pending replies and the ambient loop.
 */
package chat.ramble.connection.demo

import chat.ramble.protocol.Transport
import chat.ramble.protocol.meshtastic.ProtoReader
import chat.ramble.protocol.meshtastic.buildProto
import java.util.concurrent.ConcurrentHashMap
import chat.ramble.util.currentTimeMs
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A [Transport] implementation that simulates a Meshtastic node in memory.
 *
 * All responses are generated in-process — no Bluetooth or network I/O.
 *
 * Handshake responses are emitted (after a brief delay) when
 * [send] is called with a `want_config_id` ToRadio message. Ambient incoming
 * messages arrive on a timer launched after the handshake completes.
 */
class DemoTransport : Transport {

    /**
     * There is no replay buffer, so frames emitted before a collector subscribes are dropped. Up
     * to 64 frames can be buffered for slow collectors before emit suspends the producing
     * coroutine.
     */
    private val _incomingBytes = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    /**
     * Collectors see a read-only view; only the private emit helper writes to the backing flow.
     */
    override val incomingBytes: Flow<ByteArray> = _incomingBytes.asSharedFlow()

    // lateinit with a nullable type is not allowed — use a plain var
    private var scope: CoroutineScope? = null

    // The running ambient loop, so a repeated handshake does not start a second one.
    private var ambientJob: Job? = null

    private var _isConnected = false
    override val isConnected: Boolean get() = _isConnected

    /** Node numbers the simulated node holds a key for: its mesh contacts and those the app adds. */
    private val knownNodeNums = ConcurrentHashMap.newKeySet<Long>().apply { SIM_CONTACTS.forEach { add(it.nodeNum) } }

    /**
     * Creates the scope that all responders launch into. SupervisorJob keeps one failed responder
     * from cancelling its siblings or the ambient loop.
     */
    override suspend fun connect() {
        _isConnected = true
        scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    }

    /**
     * Cancelling the scope stops every pending delay, so no ACK or reply arrives after disconnect.
     * Clearing the scope makes later sends return before emitting anything.
     */
    override suspend fun disconnect() {
        scope?.cancel()
        scope = null
        _isConnected = false
    }

    override suspend fun send(bytes: ByteArray) {
        // Every send is answered asynchronously. The call returns once the responder is launched,
        // and it does not wait for the simulated ACK or reply.
        when (val intent = parseToRadio(bytes)) {
            is ToRadioIntent.WantConfig -> emitHandshake(intent.configId)
            is ToRadioIntent.ChannelTextMessage -> emitAckAndChannelReply(intent.packetId, intent.channelIndex)
            is ToRadioIntent.DirectTextMessage -> emitAckAndDmReply(intent.packetId, intent.toNodeNum)
            is ToRadioIntent.Traceroute -> emitTracerouteResponse(intent.packetId, intent.toNodeNum, intent.channelIndex)
            is ToRadioIntent.AddContact -> {
                knownNodeNums.add(intent.nodeNum)
                emitAck(intent.packetId)
            }
            is ToRadioIntent.Ping -> emitAck(intent.packetId, SIM_CONTACTS.find { it.nodeNum == intent.toNodeNum }?.nodeNum ?: DEMO_NODE_NUM)
            is ToRadioIntent.OtherPacket -> emitAck(intent.packetId)
            is ToRadioIntent.Unknown -> Unit
        }
    }

    // ── Handshake response ────────────────────────────────────────────────

    private suspend fun emitHandshake(configId: Long) {
        // Without an active scope, meaning before connect or after disconnect, the request is
        // ignored silently.
        val s = scope ?: return
        s.launch {
            // The frames are emitted strictly in sequence from one coroutine. Consumers therefore
            // always see my_info, then the self node, then the contacts, LoRa config and channel,
            // and config_complete_id comes last.
            delay(50)
            // MY_INFO
            emit(buildFromRadioMyInfo())
            // NODE_INFO — self
            emit(buildFromRadioNodeInfo(SimContact(DEMO_HEX, DEMO_NODE_NUM, "DEMO", "Sim Tester", 0), includePublicKey = false))
            // NODE_INFO — mesh contacts (with public keys)
            for (c in SIM_CONTACTS) {
                // Simulated contacts carry public keys; the demo node's own entry above omits one.
                emit(buildFromRadioNodeInfo(c, includePublicKey = true))
            }
            // LoRa config
            emit(buildFromRadioLoRaConfig())
            // Channel 0 — primary (empty name, PRIMARY role)
            emit(buildFromRadioChannel(index = 0, name = "", role = 1))
            // config_complete_id
            emit(buildFromRadioConfigComplete(configId))
            // Start ambient timer
            launchAmbientMessages()
        }
    }

    // ── Outgoing message handlers ─────────────────────────────────────────

    /** Channel message: emit ACK after a short delay, then a reply 3–8 seconds later. */
    private suspend fun emitAckAndChannelReply(packetId: Long, channelIndex: Int) {
        // The ACK is always sent, and the reply comes from a random chat contact on the same
        // channel index the message was sent on.
        val s = scope ?: return
        s.launch {
            delay(500)
            emit(buildAck(packetId))

            // nextLong's upper bound is exclusive, so the wait is 3000 to 7999 ms after the ACK.
            delay(Random.nextLong(3_000, 8_000))
            val fromContact = CHAT_CONTACTS.random()
            val text = CHANNEL_REPLY_MESSAGES.random()
            emit(buildIncomingChannelMessage(fromContact, channelIndex, text))
        }
    }

    /** DM: emit ACK after a short delay, then a DM reply 2–6 seconds later. */
    private suspend fun emitAckAndDmReply(packetId: Long, toNodeNum: Long) {
        // A node the simulated one holds no key for is refused, as a radio refuses a DM it cannot
        // encrypt; any other destination gets the ACK. Only the reply depends on who was addressed.
        val s = scope ?: return
        s.launch {
            delay(500)
            if (toNodeNum !in knownNodeNums) {
                emit(buildAck(packetId, errorReason = PKI_SEND_FAIL_PUBLIC_KEY))
                return@launch
            }
            emit(buildAck(packetId))

            // Only reply if addressed to a simulated chat contact
            val target = SIM_CONTACTS.find { it.nodeNum == toNodeNum } ?: return@launch
            // With the shown contact list, only ALFA and BRVO have role 0, so only a DM to one of
            // those two nodes gets a reply.
            if (target.role != 0) return@launch

            // The reply reuses the matched contact as the sender, so it appears to come from the
            // node that was messaged.
            delay(Random.nextLong(2_000, 6_000))
            val text = DM_REPLY_MESSAGES.random()
            emit(buildIncomingDirectMessage(target, text))
        }
    }

    /** Traceroute: emit ACK after a short delay, then a FROMRADIO PortNum 70 packet 2–5 seconds later. */
    private suspend fun emitTracerouteResponse(packetId: Long, toNodeNum: Long, channelIndex: Int) {
        // The ACK is sent before the target is checked. A traceroute to an unknown node gets an
        // ACK but no route response.
        val s = scope ?: return
        s.launch {
            delay(500)
            emit(buildAck(packetId))

            delay(Random.nextLong(2_000, 5_000))
            val target = SIM_CONTACTS.find { it.nodeNum == toNodeNum } ?: return@launch
            // One shuffled list feeds both directions, so the outbound and return paths always
            // start with the same infrastructure node.
            val hops = INFRA_CONTACTS.filter { it.nodeNum != toNodeNum }.shuffled()
            // nextInt(1, 3) yields 1 or 2, so each path has one or two intermediate hops. These
            // come from CHRL, DLTA and ECHO.
            val outbound = hops.take(Random.nextInt(1, 3))
            val inbound = hops.take(Random.nextInt(1, 3))
            // hopLimit is derived from the outbound path length inside the builder. With one hop
            // it is 3 minus 2, which is 1, and with two hops it is 3 minus 3, which is 0. The
            // relay is the last return hop.
            emit(buildTracerouteResponse(target, channelIndex, outbound.map { it.nodeNum }, inbound.map { it.nodeNum }, packetId))
        }
    }

    /** Any other mesh packet: emit ACK after a short delay; a pinged contact acks its ping itself. */
    private suspend fun emitAck(packetId: Long, fromNodeNum: Long = DEMO_NODE_NUM) {
        // This covers any mesh packet that is not text or traceroute but has a nonzero id. The ACK
        // only echoes that id.
        val s = scope ?: return
        s.launch {
            delay(500)
            emit(buildAck(packetId, fromNodeNum))
        }
    }

    // ── Ambient message timer ─────────────────────────────────────────────

    private fun launchAmbientMessages() {
        // This is launched from the handshake coroutine, so the loop belongs to the same scope and
        // ends on disconnect.
        val s = scope ?: return
        if (ambientJob?.isActive == true) return
        ambientJob = s.launch {
            // The first ambient message waits 15 to 30 s after the handshake. Later ones are
            // spaced 20 to 45 s apart.
            delay(Random.nextLong(15_000, 30_000))
            // isActive turns false when the scope is cancelled. The delay inside the loop also
            // throws on cancellation, which ends the loop.
            while (isActive) {
                val from = CHAT_CONTACTS.random()
                val text = AMBIENT_MESSAGES.random()
                emit(buildIncomingChannelMessage(from, channelIndex = 0, text = text))
                delay(Random.nextLong(20_000, 45_000))
            }
        }
    }

    private suspend fun emit(packet: ByteArray) {
        // Suspends only when the 64-frame extra buffer is full and a collector is lagging.
        _incomingBytes.emit(packet)
    }

    // ── FROMRADIO builders ────────────────────────────────────────────────
    //
    // FROMRADIO field numbers:
    //   2  packet          MeshPacket
    //   3  my_info         MyNodeInfo { my_node_num=1 }
    //   4  node_info       NodeInfo { num=1, user=2{id=1,long_name=2,short_name=3,role=7,public_key=8}, position=3{latitude_i=1,longitude_i=2} }
    //   5  config          Config { lora_config=6 }
    //   7  config_complete_id
    //   10 channel         Channel { index=1, settings=2 { name=3 }, role=3 }

    private fun buildFromRadioMyInfo(): ByteArray = buildProto {
        // FromRadio.my_info is written as a length-delimited field (wire type 2) that wraps a
        // nested message holding only the demo node number.
        writeTag(3, 2)
        writeBytes(buildProto {
            // MyNodeInfo.my_node_num = 1 (varint)
            writeTag(1, 0)
            writeVarint(DEMO_NODE_NUM)
        })
    }

    /**
     * Builds a FromRadio.node_info frame. The nesting is NodeInfo, then User, then an optional
     * Position, and each level is a separate buildProto call written as a length-delimited field.
     */
    private fun buildFromRadioNodeInfo(contact: SimContact, includePublicKey: Boolean): ByteArray = buildProto {
        writeTag(4, 2)
        writeBytes(buildProto {
            // NodeInfo.num = 1
            writeTag(1, 0)
            writeVarint(contact.nodeNum)

            // NodeInfo.user = 2
            writeTag(2, 2)
            writeBytes(buildProto {
                // User.id = 1 ("!" prefix + hex)
                writeTag(1, 2)
                // The user id is the hex id with a leading "!", for example "!ab01cd02" for ALFA.
                writeBytes(("!${contact.hexId}").encodeToByteArray())
                // User.long_name = 2
                writeTag(2, 2)
                writeBytes(contact.longName.encodeToByteArray())
                // User.short_name = 3
                writeTag(3, 2)
                writeBytes(contact.shortName.encodeToByteArray())
                // User.role = 7 (varint)
                writeTag(7, 0)
                writeVarint(contact.role.toLong())
                // User.public_key = 8 (32 bytes — only include when requested)
                if (includePublicKey) {
                    writeTag(8, 2)
                    // Keys come from fakePublicKey, so the same contact gets identical bytes on
                    // every handshake.
                    writeBytes(fakePublicKey(contact.hexId))
                }
            })

            // NodeInfo.position = 3 (only for contacts with coordinates)
            if (contact.latE7 != null && contact.lonE7 != null) {
                // Position is written only when both coordinates are present. DLTA and ECHO
                // therefore send no position, and the fields use wire type 5 (32-bit fixed).
                writeTag(3, 2)
                writeBytes(buildProto {
                    // Position.latitude_i = 1 (sfixed32)
                    writeTag(1, 5)
                    writeFixed32(contact.latE7)
                    // Position.longitude_i = 2 (sfixed32)
                    writeTag(2, 5)
                    writeFixed32(contact.lonE7)
                })
            }
            // NodeInfo.last_heard = 5 (fixed32 seconds): the mesh contacts were heard just now, so
            // the app counts them present on the demo network.
            if (includePublicKey) {
                writeTag(5, 5)
                writeFixed32((currentTimeMs() / 1000).toInt())
            }
        })
    }

    /**
     * Config.lora_config is nested two levels deep, and the innermost message holds fixed varint
     * values that never change.
     */
    private fun buildFromRadioLoRaConfig(): ByteArray = buildProto {
        writeTag(5, 2)
        writeBytes(buildProto {
            // Config.lora_config = 6 (LoRaConfig)
            writeTag(6, 2)
            writeBytes(buildProto {
                // A few fixed varint fields: 1 = 1, 2 = 0, 7 = 1, 9 = 1
                writeTag(1, 0)
                writeVarint(1)
                writeTag(2, 0)
                writeVarint(0)
                writeTag(7, 0)
                writeVarint(1)
                writeTag(9, 0)
                writeVarint(1)
            })
        })
    }

    private fun buildFromRadioChannel(index: Int, name: String, role: Int): ByteArray = buildProto {
        // FromRadio.channel. The settings submessage is always written; it is simply empty when no
        // name is given.
        writeTag(10, 2)
        writeBytes(buildProto {
            // Channel.index = 1
            writeTag(1, 0)
            writeVarint(index.toLong())
            // Channel.settings = 2
            writeTag(2, 2)
            writeBytes(buildProto {
                // ChannelSettings.name = 3 (empty for primary channel)
                if (name.isNotEmpty()) {
                    writeTag(3, 2)
                    writeBytes(name.encodeToByteArray())
                }
            })
            // Channel.role = 3 (1 = PRIMARY)
            writeTag(3, 0)
            writeVarint(role.toLong())
        })
    }

    /**
     * Echoes the configId from want_config_id so the client can match the completion to its
     * request.
     */
    private fun buildFromRadioConfigComplete(configId: Long): ByteArray = buildProto {
        writeTag(7, 0)
        writeVarint(configId)
    }

    private fun buildIncomingChannelMessage(
        fromContact: SimContact,
        channelIndex: Int,
        text: String,
    ): ByteArray {
        // The id ranges from 1 to Int.MAX_VALUE minus 1, so it is never 0 or negative.
        val packetId = Random.nextInt(1, Int.MAX_VALUE)
        // Relay through the first simulated contact other than the author.
        val relayProxy = SIM_CONTACTS.find { it.hexId != fromContact.hexId } ?: fromContact
        // Sent to the broadcast address. The relay is the first contact whose hexId differs from
        // the author's, so a message from ALFA shows BRVO as relay, and one from BRVO shows ALFA.
        return buildFromRadioMeshPacket(
            from = fromContact.nodeNum,
            to = 0xFFFFFFFFL,
            channel = channelIndex,
            packetId = packetId,
            hopLimit = 2,
            hopStart = 3,
            relayNodeNum = relayProxy.nodeNum,
            decoded = buildTextData(text),
        )
    }

    private fun buildIncomingDirectMessage(
        fromContact: SimContact,
        text: String,
    ): ByteArray {
        val packetId = Random.nextInt(1, Int.MAX_VALUE)
        // Relay through the first infrastructure node, falling back to the author.
        val relayProxy = INFRA_CONTACTS.firstOrNull() ?: fromContact
        // Addressed to the demo node itself. The relay is the first infrastructure contact, which
        // is CHRL with the shown list.
        return buildFromRadioMeshPacket(
            from = fromContact.nodeNum,
            to = DEMO_NODE_NUM,
            channel = 0,
            packetId = packetId,
            hopLimit = 2,
            hopStart = 3,
            relayNodeNum = relayProxy.nodeNum,
            decoded = buildTextData(text),
        )
    }

    /**
     * Wraps the text as a Data message with portnum 1 and the UTF-8 text as the payload.
     */
    private fun buildTextData(text: String): ByteArray = buildProto {
        // Data.portnum = 1 (1 = TEXT_MESSAGE_APP)
        writeTag(1, 0)
        writeVarint(1)
        // Data.payload = 2
        writeTag(2, 2)
        writeBytes(text.encodeToByteArray())
    }

    /**
     * Builds a FROMRADIO ACK (portNum=5, requestId set), or a NAK when [errorReason] is not 0.
     */
    private fun buildAck(requestPacketId: Long, fromNodeNum: Long = DEMO_NODE_NUM, errorReason: Int = 0): ByteArray = buildFromRadioMeshPacket(
        from = fromNodeNum,
        to = DEMO_NODE_NUM,
        channel = 0,
        packetId = Random.nextInt(1, Int.MAX_VALUE),
        hopLimit = 3,
        hopStart = 3,
        relayNodeNum = SIM_CONTACTS.first().nodeNum,
        decoded = buildProto {
            // The ACK appears to come from the demo node itself (or the contact that answers its
            // ping), with ALFA as relay because it is the first entry in SIM_CONTACTS.
            writeTag(1, 0)          // portnum = 5 (ROUTING_APP)
            writeVarint(5)
            writeTag(2, 2)          // payload (Routing with error_reason)
            writeBytes(buildProto {
                writeTag(3, 0)      // error_reason, NONE = 0
                writeVarint(errorReason.toLong())
            })
            writeTag(6, 5)          // request_id (sfixed32)
            // requestId was parsed as an unsigned 32-bit value. toInt keeps the same low 32 bits,
            // so the client sees exactly the id it sent.
            writeFixed32(requestPacketId.toInt())
        },
    )

    /**
     * Builds a FROMRADIO TRACEROUTE (portNum=70) response.
     * [outboundHopNodeNums] = intermediate hops from us to the target.
     * [returnHopNodeNums] = intermediate hops from the target back to us.
     * [originalRequestId] = the packet ID of the traceroute request (used as requestId on the response).
     */
    private fun buildTracerouteResponse(
        fromContact: SimContact,
        channelIndex: Int,
        outboundHopNodeNums: List<Long>,
        returnHopNodeNums: List<Long>,
        originalRequestId: Long,
    ): ByteArray = buildFromRadioMeshPacket(
        from = fromContact.nodeNum,
        to = DEMO_NODE_NUM,
        channel = channelIndex,
        packetId = Random.nextInt(1, Int.MAX_VALUE),
        hopLimit = (3 - (outboundHopNodeNums.size + 1).coerceAtMost(3)),
        hopStart = 3,
        relayNodeNum = if (returnHopNodeNums.isNotEmpty()) returnHopNodeNums.last() else fromContact.nodeNum,
        decoded = buildProto {
            // The routing details are in the RouteDiscovery payload below. The outer packet claims
            // to come from the traced target.
            writeTag(1, 0)          // portnum = 70 (TRACEROUTE_APP)
            writeVarint(70)
            writeTag(2, 2)          // payload (RouteDiscovery proto)
            writeBytes(buildTraceroutePayload(outboundHopNodeNums, returnHopNodeNums))
            writeTag(6, 5)          // request_id (sfixed32)
            writeFixed32(originalRequestId.toInt())
        },
    )

    /**
     * Builds a RouteDiscovery protobuf payload with SNR arrays.
     * [outboundHopNodeNums] = intermediate hops [us → ... → target].
     * [returnHopNodeNums] = intermediate hops [target → ... → us].
     * Each SNR array has one entry more than its hop list; values are quarter-dB units.
     */
    private fun buildTraceroutePayload(
        outboundHopNodeNums: List<Long>,
        returnHopNodeNums: List<Long>,
    ): ByteArray = buildProto {
        // RouteDiscovery.route (field 1): packed fixed32 of outbound hop node numbers
        if (outboundHopNodeNums.isNotEmpty()) {
            // Written as a packed repeated field: one length-delimited blob of 4-byte node numbers
            // with no tag per element.
            writeTag(1, 2)
            writeBytes(buildProto {
                for (num in outboundHopNodeNums) writeFixed32(num.toInt())
            })
            // RouteDiscovery.snr_towards (field 2): packed varint
            writeTag(2, 2)
            writeBytes(buildProto {
                // The range 0..size is inclusive, so one hop gives 2 SNR values and two hops give
                // 3. That matches the rule of one entry more than the hop list.
                for (i in 0..outboundHopNodeNums.size) {
                    writeVarint(Random.nextInt(24, 48).toLong()) // 6–12 dB in quarter-dB units, always positive
                }
            })
        }
        // RouteDiscovery.route_back (field 3): packed fixed32 of return hop node numbers
        if (returnHopNodeNums.isNotEmpty()) {
            // The return route is written only when it has hops. An empty list leaves out both
            // route_back and snr_back.
            writeTag(3, 2)
            writeBytes(buildProto {
                for (num in returnHopNodeNums) writeFixed32(num.toInt())
            })
            // RouteDiscovery.snr_back (field 4): packed varint
            writeTag(4, 2)
            writeBytes(buildProto {
                // Values fall in 20 to 43, since nextInt excludes its upper bound.
                for (i in 0..returnHopNodeNums.size) {
                    writeVarint(Random.nextInt(20, 44).toLong()) // 5–11 dB, slightly different from outbound
                }
            })
        }
    }

    private fun buildFromRadioMeshPacket(
        from: Long,
        to: Long,
        channel: Int,
        packetId: Int,
        hopLimit: Int,
        hopStart: Int,
        relayNodeNum: Long?,
        decoded: ByteArray,
    ): ByteArray = buildProto {
        // Every mesh frame is built here. The MeshPacket is wrapped as FromRadio field 2, and
        // from, to and id use fixed32 wire type 5.
        writeTag(2, 2) // FROMRADIO.packet
        writeBytes(buildProto {
            // MeshPacket.from = 1 (fixed32 — sender node num)
            writeTag(1, 5)
            writeFixed32(from.toInt())
            // MeshPacket.to = 2 (fixed32)
            writeTag(2, 5)
            writeFixed32(to.toInt())
            // MeshPacket.channel = 3 (varint)
            if (channel != 0) {
                // Channel 0 is left out, which matches the protobuf default, so channel-0 packets
                // carry no channel field.
                writeTag(3, 0)
                writeVarint(channel.toLong())
            }
            // MeshPacket.decoded = 4
            writeTag(4, 2)
            writeBytes(decoded)
            // MeshPacket.id = 6 (fixed32)
            writeTag(6, 5)
            writeFixed32(packetId)
            // MeshPacket.hop_limit = 9
            writeTag(9, 0)
            writeVarint(hopLimit.toLong())
            // MeshPacket.hop_start = 15
            writeTag(15, 0)
            writeVarint(hopStart.toLong())
            // MeshPacket.relay_node = 19
            if (relayNodeNum != null && relayNodeNum != 0L) {
                // The relay field is omitted when it is null or 0. A relayed copy carries the
                // signal it was heard with: rx_snr = 8 (float bits), rx_rssi = 12 (dBm).
                writeTag(8, 5)
                writeFixed32(Random.nextInt(2, 12).toFloat().toRawBits())
                writeTag(12, 0)
                writeVarint(Random.nextInt(-95, -60).toLong())
                writeTag(19, 0)
                writeVarint(relayNodeNum)
            }
        })
    }

    // ── ToRadio parsing ───────────────────────────────────────────────────
    //
    // ToRadio proto (field numbers we care about):
    //   1  packet (MeshPacket)
    //   3  want_config_id (varint)
    //
    // MeshPacket proto:
    //   2  to (fixed32)           — 0xFFFFFFFF = broadcast/channel
    //   3  channel (varint)
    //   4  decoded (Data)
    //   6  id (fixed32)
    //
    // Data proto:
    //   1  portnum (varint)       — 1 = TEXT_MESSAGE_APP, 6 = ADMIN_APP, 70 = TRACEROUTE_APP
    //   2  payload (bytes)        — read for an admin add_contact

    private fun parseToRadio(bytes: ByteArray): ToRadioIntent {
        // Scans the top-level fields in order and returns on the first packet or want_config_id it
        // meets. Any other field is skipped, and empty input yields Unknown.
        val reader = ProtoReader(bytes)
        while (reader.hasNext()) {
            val tag = reader.readTag()
            when {
                // Only the packet's bytes are passed on, and any fields after it are never read.
                tag == 1 -> return parseMeshPacketIntent(reader.readBytes())
                tag == 3 -> return ToRadioIntent.WantConfig(reader.readVarint())
                else     -> reader.skipCurrent()
            }
        }
        // Reached when neither field 1 nor field 3 is present.
        return ToRadioIntent.Unknown
    }

    private fun parseMeshPacketIntent(bytes: ByteArray): ToRadioIntent {
        val reader = ProtoReader(bytes)
        // These defaults decide the case when a field is missing. A packet with no 'to' counts as
        // broadcast, and one with no decoded portnum stays at 0.
        var portNum = 0
        var to = 0xFFFFFFFFL
        var channel = 0
        var packetId = 0L
        var payload = ByteArray(0)
        while (reader.hasNext()) {
            when (reader.readTag()) {
                // readFixed32 returns a signed Int, and the mask restores the unsigned value. For
                // example, -1 becomes 0xFFFFFFFF, which is the broadcast check below.
                2 -> to = reader.readFixed32().toLong() and 0xFFFFFFFFL
                3 -> channel = reader.readVarint().toInt()
                4 -> {
                    // Only Data.portnum and Data.payload are read; other Data fields are skipped.
                    val decodedReader = ProtoReader(reader.readBytes())
                    while (decodedReader.hasNext()) {
                        when (decodedReader.readTag()) {
                            1 -> portNum = decodedReader.readVarint().toInt()
                            2 -> payload = decodedReader.readBytes()
                            else -> decodedReader.skipCurrent()
                        }
                    }
                }
                6 -> packetId = reader.readFixed32().toLong() and 0xFFFFFFFFL
                else -> reader.skipCurrent()
            }
        }
        // The order of the branches matters. Text is tested before traceroute, broadcast text
        // becomes a channel message, and any other port falls back to OtherPacket only when an id
        // was seen.
        return when {
            portNum == 1 && to == 0xFFFFFFFFL -> ToRadioIntent.ChannelTextMessage(packetId, channel)
            portNum == 1 -> ToRadioIntent.DirectTextMessage(packetId, to)
            portNum == 70 -> ToRadioIntent.Traceroute(packetId, to, channel)
            portNum == 5 && to != 0xFFFFFFFFL && packetId != 0L -> ToRadioIntent.Ping(packetId, to)
            portNum == 6 && addedContactNodeNum(payload) != null -> ToRadioIntent.AddContact(packetId, addedContactNodeNum(payload)!!)
            // A packet with id 0 and an unhandled port is treated as Unknown and gets no ACK.
            packetId != 0L -> ToRadioIntent.OtherPacket(packetId)
            else -> ToRadioIntent.Unknown
        }
    }

    /** The node number of an AdminMessage.add_contact (field 66, SharedContact.node_num = 1), or null. */
    private fun addedContactNodeNum(admin: ByteArray): Long? {
        val reader = ProtoReader(admin)
        while (reader.hasNext()) {
            if (reader.readTag() != 66) {
                reader.skipCurrent()
                continue
            }
            val contact = ProtoReader(reader.readBytes())
            while (contact.hasNext()) {
                if (contact.readTag() == 1) return contact.readVarint()
                contact.skipCurrent()
            }
        }
        return null
    }

    /**
     * Carries only the fields the responders need: packet id for ACKs, destination for DM, ping and
     * traceroute targets, and channel index for replies.
     */
    private sealed class ToRadioIntent {
        data class WantConfig(val configId: Long) : ToRadioIntent()
        data class ChannelTextMessage(val packetId: Long, val channelIndex: Int) : ToRadioIntent()
        data class DirectTextMessage(val packetId: Long, val toNodeNum: Long) : ToRadioIntent()
        data class Traceroute(val packetId: Long, val toNodeNum: Long, val channelIndex: Int) : ToRadioIntent()
        data class Ping(val packetId: Long, val toNodeNum: Long) : ToRadioIntent()
        data class OtherPacket(val packetId: Long) : ToRadioIntent()
        data class AddContact(val packetId: Long, val nodeNum: Long) : ToRadioIntent()
        object Unknown : ToRadioIntent()
    }

    // ── Simulated contacts ────────────────────────────────────────────────

    private data class SimContact(
        val hexId: String,
        val nodeNum: Long,
        val shortName: String,
        val longName: String,
        val role: Int,          // 0 = chat contact, anything else = infrastructure node
        val latE7: Int? = null, // latitude × 1e7 (Meshtastic sfixed32 encoding)
        val lonE7: Int? = null, // longitude × 1e7
    )

    /**
     * Constant node identities and message pools that feed both the handshake and the random
     * replies.
     */
    private companion object {
        const val DEMO_HEX = "de000001"
        const val DEMO_NODE_NUM = 0xDE000001L

        /** Routing error: the node has no public key for the DM's recipient. */
        const val PKI_SEND_FAIL_PUBLIC_KEY = 39

        /**
         * Order matters. ALFA, the first entry, is the ACK relay, and the relay searches return
         * the first match in this list.
         */
        val SIM_CONTACTS = listOf(
            SimContact("ab01cd02", 0xAB01CD02L, "ALFA", "Alfa Station",        0, latE7 =  377_885_120, lonE7 = -1_223_961_330),
            SimContact("ab01cd03", 0xAB01CD03L, "BRVO", "Bravo Base",          0, latE7 =  449_773_620, lonE7 =  -932_608_560),
            SimContact("ab01cd04", 0xAB01CD04L, "CHRL", "Charlie Relay",       2, latE7 =  407_121_030, lonE7 =  -740_120_850),
            SimContact("ab01cd05", 0xAB01CD05L, "DLTA", "Delta Hilltop",       2),
            SimContact("ab01cd06", 0xAB01CD06L, "ECHO", "Echo Ridge Repeater", 4),
        )

        /**
         * These getters filter SIM_CONTACTS again on every access and return a new list each time.
         * The contents stay the same because the source list is fixed.
         */
        val CHAT_CONTACTS get() = SIM_CONTACTS.filter { it.role == 0 }
        val INFRA_CONTACTS get() = SIM_CONTACTS.filter { it.role != 0 }

        /**
         * random() picks uniformly from this pool for each channel reply.
         */
        val CHANNEL_REPLY_MESSAGES = listOf(
            "Hello from the mesh!",
            "Copy that, loud and clear",
            "Anyone else on this channel?",
            "Weather looking good today",
            "Roger, standing by",
            "Good signal from here",
            "Just checking in",
            "10-4, all clear",
            "Testing 1 2 3",
            "Great day for radio",
        )

        /**
         * Replies to DMs sent to chat contacts draw from this pool.
         */
        val DM_REPLY_MESSAGES = listOf(
            "Got your message, thanks!",
            "Loud and clear on this end",
            "Will do, standing by",
            "Acknowledged",
            "Thanks for the heads up",
            "Copy, I'll check on that",
            "Sounds good to me",
            "Roger that, over",
            "On my way, ETA 15 min",
            "All good here, you?",
        )

        /**
         * Only the ambient timer uses these lines, and it always posts them on channel 0.
         */
        val AMBIENT_MESSAGES = listOf(
            "Afternoon check-in from base camp",
            "Signal report: 5 by 5",
            "Heading out on patrol, back in 30",
            "All stations, radio check",
            "Battery at 78%, solar charging",
            "Clear skies, good propagation",
            "Anyone near the trailhead?",
            "Relay node is up and running",
        )

        /**
         * Generates a fake 32-byte public key for a contact.
         * The key is deterministic (derived from the hex ID) so contacts always
         * get the same key across reconnects.
         */
        fun fakePublicKey(hexId: String): ByteArray {
            // String.hashCode depends only on the characters, so each hexId maps to a fixed seed.
            // Each of the 32 bytes is the low 8 bits of the index times a constant, XORed with
            // that seed.
            val seed = hexId.hashCode()
            return ByteArray(32) { i ->
                ((i * 0x9E3779B1.toInt()) xor seed).toByte()
            }
        }
    }
}
