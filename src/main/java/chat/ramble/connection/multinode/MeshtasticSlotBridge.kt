/*
 * Translates between a Meshtastic client and one multi-node daemon slot. ToRadio frames enter
 * through onCommand: a config request is answered with the slot's configuration dump and then its
 * contacts (the nodes-only request gets the contacts alone), mesh packets become daemon send
 * requests, and a heartbeat gets an idle queue status. Daemon events enter through onEvent:
 * received packets, contacts and send outcomes go back out as FromRadio frames (packets, node
 * infos and routing acks).
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshtastic.ProtoReader
import chat.ramble.protocol.meshtastic.ProtoWriter
import chat.ramble.protocol.multinode.RmnChannel
import chat.ramble.protocol.multinode.RmnContact
import chat.ramble.protocol.multinode.RmnDestination
import chat.ramble.protocol.multinode.RmnPositionMode
import chat.ramble.protocol.multinode.RmnRxPacket
import chat.ramble.protocol.multinode.RmnSendState
import chat.ramble.protocol.multinode.RmnSendStatus
import chat.ramble.protocol.multinode.RmnSlot
import chat.ramble.protocol.multinode.RmnToDevice

/**
 * Presents a multi-node slot as a Meshtastic radio: ToRadio frames arrive through [onCommand],
 * and FromRadio frames go back out through emit.
 */
class MeshtasticSlotBridge(
    sessions: MultiNodeSessions,
    params: ConnectionParams.MultiNode,
    channels: AppChannelStore = EmptyAppChannelStore,
    /** The DM retry setting of the node, read for each send. */
    private val retryPlanner: suspend () -> MeshCoreDmRetryPolicy,
    log: (String) -> Unit,
) : SlotBridgeTransport(sessions, params, log, channels, NodeProtocol.MESHTASTIC) {

    /** A packet the client handed over, by its Meshtastic packet id. */
    class OutPacket(val id: Long)

    /** True while the contacts of a nodes-only config request are being sent. */
    @Volatile
    internal var nodesSyncActive = false

    /** FromRadio ids count up per frame, as the firmware does. */
    private var nextFromRadioId = 1L

    override suspend fun onCommand(frame: ByteArray) {
        val r = ProtoReader(frame)
        while (r.hasNext()) {
            when (r.readTag()) {
                TO_RADIO_PACKET -> onPacket(r.readBytes())
                TO_RADIO_WANT_CONFIG -> onWantConfig(r.readVarint())
                TO_RADIO_HEARTBEAT -> {
                    r.readBytes()
                    post { emitIdleQueueStatus() }
                }
                else -> r.skipCurrent()
            }
        }
    }

    /** Nodes-only requests get the contacts; any other id gets the configuration dump. */
    private suspend fun onWantConfig(configId: Long) {
        val s = slot
        if (configId == NODES_ONLY_NONCE) {
            attachEvents()
            nodesSyncActive = true
            session.request(RmnToDevice.ContactsSync(slotUid, 0))
            // Queued behind the contacts the sync delivered.
            post { finishWantConfig(configId) }
            return
        }
        seedAppChannels()
        val fw = session.deviceInfo.value?.fwVersion.orEmpty()
        post {
            sendWantConfig(
                channelSlots = CHANNEL_SLOTS,
                s = s,
                region = 0,
                configId = configId,
                nodeNum = s.nodeNum,
                fw = fw,
                channels = reportedChannels(s.config.channels),
            )
        }
        // The slot's contacts follow the dump as node infos.
        session.request(RmnToDevice.ContactsSync(slotUid, 0))
    }

    /** A client packet: text and data go to the daemon as a send; the queue status follows. */
    private suspend fun onPacket(bytes: ByteArray) {
        var to = BROADCAST
        var channel = 0
        var id = 0L
        var wantAck = false
        var hopLimit: Int? = null
        var decoded: ByteArray? = null
        val r = ProtoReader(bytes)
        while (r.hasNext()) {
            when (r.readTag()) {
                PACKET_TO -> to = r.readFixed32().toLong() and 0xFFFFFFFFL
                PACKET_CHANNEL -> channel = r.readVarint().toInt()
                PACKET_DECODED -> decoded = r.readBytes()
                PACKET_ID -> id = r.readFixed32().toLong() and 0xFFFFFFFFL
                PACKET_HOP_LIMIT -> hopLimit = r.readVarint().toInt()
                PACKET_WANT_ACK -> wantAck = r.readVarint() != 0L
                else -> r.skipCurrent()
            }
        }
        val data = decoded ?: return
        var port = 0
        var payload = ByteArray(0)
        var replyId: Long? = null
        var emoji: Long? = null
        val d = ProtoReader(data)
        while (d.hasNext()) {
            when (d.readTag()) {
                DATA_PORTNUM -> port = d.readVarint().toInt()
                DATA_PAYLOAD -> payload = d.readBytes()
                DATA_REPLY_ID -> replyId = d.readFixed32().toLong() and 0xFFFFFFFFL
                DATA_EMOJI -> emoji = d.readFixed32().toLong() and 0xFFFFFFFFL
                else -> d.skipCurrent()
            }
        }
        // The slot itself is the addressee of admin packets: only a reboot is acted on.
        if (port == PORT_ADMIN && to == slot.nodeNum) {
            if (isRebootRequest(payload)) requestSlotReboot()
            return
        }
        val broadcast = to == BROADCAST
        val app = if (broadcast && watching) apps[channel] else null
        val destination = when {
            app != null -> apps.destination(app)
            broadcast -> RmnDestination.Channel(channel)
            else -> RmnDestination.NodeNum(to)
        }
        val policy = retryPlanner()
        val result = session.request(
            RmnToDevice.Send(
                slotUid,
                destination,
                text = if (port == PORT_TEXT) payload.decodeToString() else null,
                dataPort = if (port == PORT_TEXT) 0 else port,
                dataPayload = if (port == PORT_TEXT) null else payload,
                wantAck = wantAck,
                hopLimit = hopLimit,
                replyId = replyId,
                emoji = emoji,
                packetId = id,
                maxRetransmit = if (broadcast) policy.meshtasticChannelRetries else policy.meshtasticDmRetries,
            ),
        )
        val out = OutPacket(id)
        post {
            emitPacketQueueStatus(out)
            // A refused send is reported to the client as a failed delivery at once.
            if (!result.ok) emit(routing(out.id, slot.nodeNum, ROUTING_ERROR_NO_INTERFACE))
        }
    }

    override suspend fun onEvent(event: SlotEvent) {
        when (event) {
            is SlotEvent.Rx -> packetFrame(event.packet)?.let { emit(it) }
            is SlotEvent.Contact -> if (!event.update.removed) {
                emit(fromRadio(FROM_RADIO_NODE_INFO) { nodeInfo(event.update.contact) })
            }
            is SlotEvent.Send -> sendOutcome(event.status)?.let { emit(it) }
            is SlotEvent.Dropped -> log(
                "Multi-node slot ${params.slotUid}: device dropped " +
                    "${event.dropped.count} ${event.dropped.tier} record(s) while Ramble was away",
            )
            else -> Unit
        }
    }

    // ---- FromRadio frames -------------------------------------------------

    /** A FromRadio frame whose field [field] holds the message [block] writes. */
    internal fun fromRadio(field: Int, block: ProtoWriter.() -> Unit): ByteArray {
        val inner = ProtoWriter().apply(block).toByteArray()
        return ProtoWriter().apply {
            writeTag(FROM_RADIO_ID, 0)
            writeVarint(nextFromRadioId++)
            writeTag(field, 2)
            writeBytes(inner)
        }.toByteArray()
    }

    internal fun configFrame(configField: Int, section: ByteArray): ByteArray =
        fromRadio(FROM_RADIO_CONFIG) {
            writeTag(configField, 2)
            writeBytes(section)
        }

    internal fun configComplete(configId: Long): ByteArray = ProtoWriter().apply {
        writeTag(FROM_RADIO_CONFIG_COMPLETE, 0)
        writeVarint(configId)
    }.toByteArray()

    /** Queue status: always room, tagged with the packet it answers (0 for none). */
    internal fun queueStatus(packetId: Long): ByteArray = fromRadio(FROM_RADIO_QUEUE_STATUS) {
        writeTag(2, 0); writeVarint(QUEUE_SIZE.toLong())
        writeTag(3, 0); writeVarint(QUEUE_SIZE.toLong())
        if (packetId != 0L) {
            writeTag(4, 0); writeVarint(packetId)
        }
    }

    internal fun ProtoWriter.str(field: Int, value: String) {
        writeTag(field, 2)
        writeBytes(value.encodeToByteArray())
    }

    private fun ProtoWriter.message(field: Int, block: ProtoWriter.() -> Unit) {
        writeTag(field, 2)
        writeBytes(ProtoWriter().apply(block).toByteArray())
    }

    /** Channel [index]: the channel with that index, or a disabled slot when there is none. */
    internal fun ProtoWriter.channel(index: Int, channels: List<RmnChannel>) {
        writeTag(1, 0); writeVarint(index.toLong())
        val c = channels.firstOrNull { it.index == index } ?: return
        message(2) {
            writeTag(2, 2); writeBytes(c.secret)
            str(3, c.name)
            if (c.positionPrecisionBits > 0) {
                message(7) { writeTag(1, 0); writeVarint(c.positionPrecisionBits.toLong()) }
            }
        }
        writeTag(3, 0); writeVarint(if (c.primary || index == 0) 1L else 2L)
    }

    /** The slot's own node: number and user, with its public key. */
    internal fun ProtoWriter.ownNodeInfo(s: RmnSlot) {
        writeTag(1, 0); writeVarint(s.nodeNum)
        message(2) {
            str(1, nodeIdText(s.nodeNum))
            str(2, s.config.identity?.longName.orEmpty())
            str(3, s.config.identity?.shortName.orEmpty())
            if (s.publicKey.isNotEmpty()) {
                writeTag(8, 2); writeBytes(s.publicKey)
            }
        }
    }

    private fun ProtoWriter.nodeInfo(c: RmnContact) {
        writeTag(1, 0); writeVarint(c.nodeNum)
        message(2) {
            str(1, nodeIdText(c.nodeNum))
            str(2, c.longName)
            str(3, c.shortName)
            if (c.publicKey.isNotEmpty()) {
                writeTag(8, 2); writeBytes(c.publicKey)
            }
        }
        if (c.lastHeardUnixMs > 0) {
            writeTag(5, 5); writeFixed32((c.lastHeardUnixMs / 1000).toInt())
        }
    }

    /** Device config: the client role; the slot does not rebroadcast for others. */
    internal fun deviceConfig(s: RmnSlot): ByteArray = ProtoWriter().apply {
        writeTag(1, 0); writeVarint(if (s.config.behaviour?.rebroadcast == true) ROLE_CLIENT.toLong() else ROLE_CLIENT_MUTE.toLong())
    }.toByteArray()

    /** Position config: fixed position and GPS mode follow the slot's position mode. */
    internal fun positionConfig(s: RmnSlot): ByteArray = ProtoWriter().apply {
        val position = s.config.position
        if (position?.broadcastIntervalS != null && position.broadcastIntervalS > 0) {
            writeTag(1, 0); writeVarint(position.broadcastIntervalS.toLong())
        }
        if (position?.smartBroadcast == true) {
            writeTag(2, 0); writeVarint(1)
        }
        if (position?.mode == RmnPositionMode.FIXED) {
            writeTag(3, 0); writeVarint(1)
        }
        // GPS mode: 1 enabled, 2 not present.
        writeTag(13, 0); writeVarint(if (position?.mode == RmnPositionMode.DEVICE_GPS) 1 else 2)
    }.toByteArray()

    /** LoRa config from the slot's radio: custom settings, never a preset. */
    internal fun loraConfig(s: RmnSlot, region: Int): ByteArray = ProtoWriter().apply {
        val radio = s.config.radio
        writeTag(1, 0); writeVarint(0)
        if (radio != null) {
            writeTag(3, 0); writeVarint((radio.bandwidthHz / 1000).toLong())
            writeTag(4, 0); writeVarint(radio.spreadingFactor.toLong())
            writeTag(5, 0); writeVarint(radio.codingRate.toLong())
        }
        writeTag(7, 0); writeVarint(region.toLong())
        writeTag(8, 0); writeVarint((s.config.behaviour?.defaultHopLimit?.takeIf { it > 0 } ?: DEFAULT_HOP_LIMIT).toLong())
        writeTag(9, 0); writeVarint(1)
        if (radio != null) {
            writeTag(10, 0); writeVarint(radio.txPowerDbm.toLong())
            writeTag(14, 5); writeFixed32((radio.frequencyHz / 1_000_000.0).toFloat().toBits())
        }
        writeTag(105, 0); writeVarint(if (s.config.behaviour?.okToMqtt == true) 1 else 0)
    }.toByteArray()

    /** Security config: the slot's public key, and [privateKey] when the client may see it. */
    internal fun securityConfig(s: RmnSlot, privateKey: ByteArray?): ByteArray = ProtoWriter().apply {
        if (s.publicKey.isNotEmpty()) {
            writeTag(1, 2); writeBytes(s.publicKey)
        }
        if (privateKey != null) {
            writeTag(2, 2); writeBytes(privateKey)
        }
    }.toByteArray()

    /** A received packet as a FromRadio packet; null for packets of another protocol. */
    private fun packetFrame(p: RmnRxPacket): ByteArray? {
        val header = p.meshtastic ?: return null
        return fromRadio(FROM_RADIO_PACKET) {
            writeTag(PACKET_FROM, 5); writeFixed32(p.fromNodeNum.toInt())
            writeTag(PACKET_TO, 5); writeFixed32(p.toNodeNum.toInt())
            writeTag(PACKET_CHANNEL, 0); writeVarint((p.channelIndex ?: header.channelHash).toLong())
            // A decrypted payload is the packet's Data message; otherwise it stays encrypted.
            writeTag(if (p.decrypted) PACKET_DECODED else PACKET_ENCRYPTED, 2); writeBytes(p.payload)
            writeTag(PACKET_ID, 5); writeFixed32(p.packetId.toInt())
            if (p.rxTimeUnixMs > 0) {
                writeTag(PACKET_RX_TIME, 5); writeFixed32((p.rxTimeUnixMs / 1000).toInt())
            }
            writeTag(PACKET_RX_SNR, 5); writeFixed32(p.snrDb.toBits())
            writeTag(PACKET_HOP_LIMIT, 0); writeVarint(header.hopLimit.toLong())
            writeTag(PACKET_WANT_ACK, 0); writeVarint(if (header.wantAck) 1 else 0)
            writeTag(PACKET_RX_RSSI, 0); writeVarint(p.rssiDbm.toLong())
            writeTag(PACKET_HOP_START, 0); writeVarint(header.hopStart.toLong())
            if (header.pkiEncrypted) {
                writeTag(PACKET_PKI_ENCRYPTED, 0); writeVarint(1)
            }
            if (header.relayNode != 0) {
                writeTag(PACKET_RELAY_NODE, 0); writeVarint(header.relayNode.toLong())
            }
        }
    }

    /** An ACKED or FAILED send becomes a routing answer for its packet; other states are silent. */
    private fun sendOutcome(status: RmnSendStatus): ByteArray? = when (status.state) {
        RmnSendState.ACKED ->
            routing(status.packetId, if (status.relayNode != 0L) status.relayNode else slot.nodeNum, 0)
        RmnSendState.FAILED -> routing(status.packetId, slot.nodeNum, ROUTING_ERROR_MAX_RETRANSMIT)
        else -> null
    }

    /** A routing packet from [from] to the slot answering [requestId] with [error] (0 = delivered). */
    private fun routing(requestId: Long, from: Long, error: Int): ByteArray = fromRadio(FROM_RADIO_PACKET) {
        writeTag(PACKET_FROM, 5); writeFixed32(from.toInt())
        writeTag(PACKET_TO, 5); writeFixed32(slot.nodeNum.toInt())
        message(PACKET_DECODED) {
            writeTag(DATA_PORTNUM, 0); writeVarint(PORT_ROUTING.toLong())
            writeTag(DATA_PAYLOAD, 2); writeBytes(ProtoWriter().apply {
                writeTag(3, 0); writeVarint(error.toLong())
            }.toByteArray())
            writeTag(DATA_REQUEST_ID, 5); writeFixed32(requestId.toInt())
        }
        writeTag(PACKET_ID, 5); writeFixed32(nextFromRadioId.toInt())
    }

    /** AdminMessage field 97 is reboot_seconds. */
    private fun isRebootRequest(admin: ByteArray): Boolean {
        val r = ProtoReader(admin)
        while (r.hasNext()) {
            if (r.readTag() == ADMIN_REBOOT_SECONDS) return true
            r.skipCurrent()
        }
        return false
    }

    companion object {
        private const val BROADCAST = 0xFFFFFFFFL
        private const val NODES_ONLY_NONCE = 69421L
        private const val CHANNEL_SLOTS = 8
        private const val QUEUE_SIZE = 16
        private const val DEFAULT_HOP_LIMIT = 3
        private const val ROLE_CLIENT = 0
        private const val ROLE_CLIENT_MUTE = 1

        // ToRadio fields.
        private const val TO_RADIO_PACKET = 1
        private const val TO_RADIO_WANT_CONFIG = 3
        private const val TO_RADIO_HEARTBEAT = 7

        // FromRadio fields.
        private const val FROM_RADIO_ID = 1
        private const val FROM_RADIO_PACKET = 2
        private const val FROM_RADIO_NODE_INFO = 4
        private const val FROM_RADIO_CONFIG = 5
        private const val FROM_RADIO_CONFIG_COMPLETE = 7
        private const val FROM_RADIO_QUEUE_STATUS = 11

        // MeshPacket fields.
        private const val PACKET_FROM = 1
        private const val PACKET_TO = 2
        private const val PACKET_CHANNEL = 3
        private const val PACKET_DECODED = 4
        private const val PACKET_ENCRYPTED = 5
        private const val PACKET_ID = 6
        private const val PACKET_RX_TIME = 7
        private const val PACKET_RX_SNR = 8
        private const val PACKET_HOP_LIMIT = 9
        private const val PACKET_WANT_ACK = 10
        private const val PACKET_RX_RSSI = 12
        private const val PACKET_HOP_START = 15
        private const val PACKET_PKI_ENCRYPTED = 17
        private const val PACKET_RELAY_NODE = 19

        // Data fields.
        private const val DATA_PORTNUM = 1
        private const val DATA_PAYLOAD = 2
        private const val DATA_REQUEST_ID = 6
        private const val DATA_REPLY_ID = 7
        private const val DATA_EMOJI = 8

        private const val PORT_TEXT = 1
        private const val PORT_ROUTING = 5
        private const val PORT_ADMIN = 6
        private const val ADMIN_REBOOT_SECONDS = 97

        private const val ROUTING_ERROR_NO_INTERFACE = 4
        private const val ROUTING_ERROR_MAX_RETRANSMIT = 5

        /** The Meshtastic user id of a node number, e.g. 0x1a2b3c4d gives "!1a2b3c4d". */
        private fun nodeIdText(nodeNum: Long): String = "!%08x".format(nodeNum and 0xFFFFFFFFL)
    }
}
