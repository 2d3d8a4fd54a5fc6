/*
 * Builds protobuf-encoded frames for a Meshtastic radio and passes them to a Transport, and
 * exposes the transport's incoming byte stream unchanged. Each builder assembles its message from
 * the inside out. The innermost payload (Data, User, AdminMessage or Position) is encoded first
 * with buildProto, then embedded as a length-delimited field of a packet message, and that packet
 * is wrapped as field 1 of the outer frame. The builders read no fields of the class and never
 * touch the transport, so callers supply packet ids and node numbers. Nothing leaves the device
 * until the returned bytes are handed to send. Most admin commands share buildAdminPacket, which
 * fixes their addressing, priority and hop fields in one place.
 */
// Protobuf wire-type constants, and a builder that returns the bytes written by a ProtoWriter
// block.
package chat.ramble.protocol.meshtastic

import chat.ramble.protocol.Transport
import chat.ramble.util.NodeNameLimits
import kotlinx.coroutines.flow.Flow

const val WIRE_VARINT = 0

const val WIRE_LEN = 2

const val WIRE_FIXED32 = 5

fun buildProto(block: ProtoWriter.() -> Unit): ByteArray = ProtoWriter().apply(block).toByteArray()

/**
 * Holds only the transport. None of the build methods read or change it; only incomingPackets,
 * needsAppKeepalive and send use it.
 */
internal class MeshtasticFramer(private val transport: Transport) {
    /**
     * Hands on the transport's flow as is, so frames arrive exactly as the transport delivers
     * them; nothing here decodes, splits or filters them.
     */
    val incomingPackets: Flow<ByteArray> = transport.incomingBytes
    /**
     * A custom getter rather than a stored value, so every read asks the transport again and
     * reflects any change in its answer.
     */
    val needsAppKeepalive: Boolean
        get() = transport.needsAppKeepalive

    /**
     * Writes a single field 3 with wire type 0 (varint) holding configId. The conversion with
     * toLong keeps the sign of the Int.
     */
    fun buildWantConfig(configId: Int): ByteArray = buildProto {
        writeTag(3, 0)
        writeVarint(configId.toLong())
    }

    /** A ToRadio frame carrying a zero-length `heartbeat` field (no payload). */
    fun buildHeartbeat(): ByteArray = buildProto {
        // Wire type 2 with a zero-length body puts the field on the wire with no content, which
        // differs from leaving the field out entirely.
        writeTag(7, 2)
        writeBytes(ByteArray(0))
    }

    /**
     * Builds three layers: a Data message with portnum 1, the text and an optional reply_id; a
     * packet addressed to toNodeNum on channelIndex; and the outer frame. Node number, reply id
     * and packet id are narrowed with toInt, which keeps only their low 32 bits, so a packetId of
     * 0x1_0000_0005 is sent as 5.
     */
    fun buildTextMessage(
        toNodeNum: Long,
        channelIndex: Int,
        text: String,
        packetId: Long,
        wantAck: Boolean = true,
        replyId: Long? = null,
        hopLimit: Int? = null,
    ): ByteArray {
        val textData = buildProto {
            writeTag(1, 0) // portnum = 1 (TEXT_MESSAGE)
            writeVarint(1)
            writeTag(2, 2) // payload
            // encodeToByteArray produces UTF-8, so the payload length is counted in bytes, not
            // characters: "héllo" has 5 characters but 6 bytes. No length limit is applied in this
            // method.
            writeBytes(text.encodeToByteArray())
            // The field is left out only when replyId is null; a replyId of 0 is still written as
            // four zero bytes.
            if (replyId != null) {
                writeTag(7, 5) // reply_id
                writeFixed32(replyId.toInt())
            }
        }
        val dataPacket = buildProto {
            writeTag(2, 5)
            // Wire type 5 always takes four bytes, whatever the value, so a large node number
            // costs no more than a small one.
            writeFixed32(toNodeNum.toInt()) // to
            writeTag(3, 0)
            writeVarint(channelIndex.toLong())
            writeTag(4, 2)
            writeBytes(textData)
            writeTag(6, 5)
            writeFixed32(packetId.toInt())
            // When hopLimit is null, no hop_limit field is written at all.
            if (hopLimit != null) {
                writeTag(9, 0) // hop_limit
                writeVarint(hopLimit.toLong())
            }
            // Worked cases: wantAck true with hopLimit null writes want_ack, because null != 0 is
            // true; hopLimit 0 drops it even when wantAck is true; hopLimit 3 keeps it. wantAck
            // false always drops it.
            if (wantAck && hopLimit != 0) { // no want_ack when hop_limit is 0
                writeTag(10, 0) // want_ack
                writeVarint(1)
            }
        }
        // Every builder ends with this same wrapper: the packet bytes become length-delimited
        // field 1 of the frame.
        return buildProto {
            writeTag(1, 2) // packet field in ToRadio
            writeBytes(dataPacket)
        }
    }

    /** Sends an emoji reaction — a TEXT_MESSAGE packet carrying the emoji,
     *  flagged `reply_id` (threading) + `emoji = 1` (marks it as a reaction,
     *  not a normal reply). Sent with want_ack. */
    fun buildReaction(
        toNodeNum: Long,
        channelIndex: Int,
        replyToId: Long,
        emoji: String,
        packetId: Long,
    ): ByteArray {
        // Uses the same layering as buildTextMessage, but reply_id is always present and field 8
        // is added as a fixed32 holding 1. The payload is the emoji's UTF-8 bytes, so an emoji
        // made of several code points becomes one multi-byte payload.
        val emojiData = buildProto {
            writeTag(1, 0) // portnum = 1 (TEXT_MESSAGE)
            writeVarint(1)
            writeTag(2, 2) // payload = emoji String
            writeBytes(emoji.encodeToByteArray())
            writeTag(7, 5) // reply_id
            writeFixed32(replyToId.toInt())
            writeTag(8, 5) // emoji = 1
            writeFixed32(1)
        }
        // Unlike buildTextMessage, there is no hop_limit option here and want_ack is written
        // unconditionally.
        val dataPacket = buildProto {
            writeTag(2, 5)
            writeFixed32(toNodeNum.toInt()) // to
            writeTag(3, 0)
            writeVarint(channelIndex.toLong())
            writeTag(4, 2)
            writeBytes(emojiData)
            writeTag(6, 5)
            writeFixed32(packetId.toInt())
            writeTag(10, 0) // want_ack
            writeVarint(1)
        }
        return buildProto {
            writeTag(1, 2)
            writeBytes(dataPacket)
        }
    }

    /**
     * Admin write: sets channel [channelIndex] to [name]/[psk], with role
     * PRIMARY (1) for slot 0 and SECONDARY (2) otherwise. A null or empty
     * [psk] omits the psk field. [positionPrecisionBits], when given, is sent
     * as `module_settings.position_precision`.
     */
    fun buildSetChannel(
        toNodeNum: Long,
        channelIndex: Int,
        name: String,
        psk: ByteArray?,
        packetId: Long,
        positionPrecisionBits: Int? = null,
    ): ByteArray {
        // The settings message is assembled first. psk is included only when it has at least one
        // byte, name is always written (as a zero-length field when empty), and module settings
        // appear only when positionPrecisionBits is given.
        val settings = buildProto {
            // psk — field 2, plain `bytes`.
            if (psk != null && psk.isNotEmpty()) {
                writeTag(2, 2)
                writeBytes(psk)
            }
            writeTag(3, 2) // ChannelSettings.name
            writeBytes(name.encodeToByteArray())
            if (positionPrecisionBits != null) {
                // The precision sits in its own nested message as a field 1 varint, which is then
                // embedded as field 7. For example, positionPrecisionBits 13 produces the nested
                // tag followed by the varint 13.
                val moduleSettings = buildProto {
                    writeTag(1, 0) // ModuleSettings.position_precision
                    writeVarint(positionPrecisionBits.toLong())
                }
                writeTag(7, 2) // ChannelSettings.module_settings
                writeBytes(moduleSettings)
            }
        }
        // The role depends only on the index: channelIndex 0 gives role 1, while 3 (or any other
        // non-zero index) gives role 2.
        val channel = buildProto {
            writeTag(1, 0) // ch index
            writeVarint(channelIndex.toLong())
            writeTag(2, 2) // Channel.settings
            writeBytes(settings)
            writeTag(3, 0) // Channel.role
            writeVarint(if (channelIndex == 0) 1L else 2L)
        }
        // The Channel becomes field 33 of the admin message, which in turn is the Data payload
        // under portnum 6.
        val adminField = buildProto {
            writeTag(33, 2)
            writeBytes(channel)
        }
        val adminEnvelope = buildProto {
            writeTag(1, 0)
            writeVarint(6) // portnum = ADMIN_APP
            writeTag(2, 2)
            writeBytes(adminField)
        }
        // The packet's own channel field is always 0, whatever channelIndex is being edited;
        // channelIndex appears only inside the admin message. Unlike buildAdminPacket, this packet
        // has no from, hop_limit, hop_start or priority field.
        val dataPacket = buildProto {
            writeTag(2, 5)
            writeFixed32(toNodeNum.toInt())
            writeTag(3, 0) // channel 0
            writeVarint(0)
            writeTag(4, 2)
            writeBytes(adminEnvelope)
            writeTag(6, 5)
            writeFixed32(packetId.toInt())
            writeTag(10, 0) // want_ack
            writeVarint(1)
        }
        return buildProto {
            writeTag(1, 2)
            writeBytes(dataPacket)
        }
    }

    /**
     * Admin delete: disables channel [channelIndex] — role DISABLED (0) with
     * an empty settings body.
     */
    fun buildDeleteChannel(
        toNodeNum: Long,
        channelIndex: Int,
        packetId: Long,
    ): ByteArray {
        // Same admin layering as buildSetChannel, but the Channel carries role 0 and neither name
        // nor psk, so the settings body has no content.
        val channel = buildProto {
            writeTag(1, 0) // ch index
            writeVarint(channelIndex.toLong())
            writeTag(2, 2) // Channel.settings — explicit zero-length body; the
            writeBytes(ByteArray(0)) // field is present even though it is empty
            writeTag(3, 0) // Channel.role = DISABLED
            writeVarint(0)
        }
        val adminField = buildProto {
            writeTag(33, 2)
            writeBytes(channel)
        }
        val adminEnvelope = buildProto {
            writeTag(1, 0)
            writeVarint(6) // portnum = ADMIN_APP
            writeTag(2, 2)
            writeBytes(adminField)
        }
        // This packet has the same shape as the one in buildSetChannel, including the fixed
        // channel 0 and want_ack.
        val dataPacket = buildProto {
            writeTag(2, 5)
            writeFixed32(toNodeNum.toInt())
            writeTag(3, 0) // channel 0
            writeVarint(0)
            writeTag(4, 2)
            writeBytes(adminEnvelope)
            writeTag(6, 5)
            writeFixed32(packetId.toInt())
            writeTag(10, 0) // want_ack
            writeVarint(1)
        }
        return buildProto {
            writeTag(1, 2)
            writeBytes(dataPacket)
        }
    }

    /**
     * Admin: mark/unmark [targetNodeNum] as a favourite **on the connected radio**.
     * Sent to ourselves (`to` is our own node number).
     */
    fun buildSetFavoriteNode(
        myNodeNum: Long,
        targetNodeNum: Long,
        isFavorite: Boolean,
        packetId: Long,
    ): ByteArray {
        // The flag picks the field number: true writes field 39 and false writes field 40. Either
        // way the value is the target node number.
        val nodeField = buildProto {
            writeTag(if (isFavorite) 39 else 40, 0) // set/remove_favorite_node
            // Masking keeps the low 32 bits as a non-negative Long before varint encoding: -1L
            // becomes 4294967295 and 0x1_0000_0002 becomes 2, so the varint never exceeds five
            // bytes.
            writeVarint(targetNodeNum and 0xFFFFFFFFL)
        }
        val adminEnvelope = buildProto {
            writeTag(1, 0)
            writeVarint(6) // portnum = ADMIN_APP
            writeTag(2, 2)
            writeBytes(nodeField)
        }
        // Addressed to myNodeNum with no from field. It carries want_ack and priority 70, but no
        // hop_limit or hop_start, unlike buildAdminPacket, which sets both to 3.
        val adminPacket = buildProto {
            writeTag(2, 5)
            writeFixed32(myNodeNum.toInt()) // to = our own node
            writeTag(3, 0)
            writeVarint(0) // channel 0
            writeTag(4, 2)
            writeBytes(adminEnvelope)
            writeTag(6, 5) // id
            writeFixed32(packetId.toInt())
            writeTag(10, 0) // want_ack
            writeVarint(1)
            writeTag(11, 0) // priority
            writeVarint(70)
        }
        return buildProto {
            writeTag(1, 2) // packet field in ToRadio
            writeBytes(adminPacket)
        }
    }

    /**
     * Admin: remove [targetNodeNum] from the connected radio's nodeDB.
     * Mirrors [buildSetFavoriteNode].
     */
    fun buildRemoveByNodenum(
        myNodeNum: Long,
        targetNodeNum: Long,
        packetId: Long,
    ): ByteArray {
        // A single varint field 38 with no on/off flag; the target is masked to 32 bits as in
        // buildSetFavoriteNode.
        val nodeField = buildProto {
            writeTag(38, 0) // remove_by_nodenum
            writeVarint(targetNodeNum and 0xFFFFFFFFL)
        }
        val adminEnvelope = buildProto {
            writeTag(1, 0)
            writeVarint(6) // portnum = ADMIN_APP
            writeTag(2, 2)
            writeBytes(nodeField)
        }
        // The packet shape matches buildSetFavoriteNode; only the admin field inside differs.
        val adminPacket = buildProto {
            writeTag(2, 5)
            writeFixed32(myNodeNum.toInt()) // to = our own node
            writeTag(3, 0)
            writeVarint(0) // channel 0
            writeTag(4, 2)
            writeBytes(adminEnvelope)
            writeTag(6, 5) // id
            writeFixed32(packetId.toInt())
            writeTag(10, 0) // want_ack
            writeVarint(1)
            writeTag(11, 0) // priority
            writeVarint(70)
        }
        return buildProto {
            writeTag(1, 2) // packet field in ToRadio
            writeBytes(adminPacket)
        }
    }

    /**
     * Admin: mark/unmark [targetNodeNum] as **ignored** in the connected radio's
     * nodeDB. Mirrors [buildSetFavoriteNode].
     */
    fun buildSetIgnoredNode(
        myNodeNum: Long,
        targetNodeNum: Long,
        isIgnored: Boolean,
        packetId: Long,
    ): ByteArray {
        // The flag picks the field number: true writes field 47 and false writes field 48, with
        // the masked node number as the value.
        val nodeField = buildProto {
            writeTag(if (isIgnored) 47 else 48, 0) // set/remove_ignored_node
            writeVarint(targetNodeNum and 0xFFFFFFFFL)
        }
        val adminEnvelope = buildProto {
            writeTag(1, 0)
            writeVarint(6) // portnum = ADMIN_APP
            writeTag(2, 2)
            writeBytes(nodeField)
        }
        // Same packet shape as the favourite and remove builders: to ourselves, channel 0,
        // want_ack and priority 70.
        val adminPacket = buildProto {
            writeTag(2, 5)
            writeFixed32(myNodeNum.toInt()) // to = our own node
            writeTag(3, 0)
            writeVarint(0) // channel 0
            writeTag(4, 2)
            writeBytes(adminEnvelope)
            writeTag(6, 5) // id
            writeFixed32(packetId.toInt())
            writeTag(10, 0) // want_ack
            writeVarint(1)
            writeTag(11, 0) // priority
            writeVarint(70)
        }
        return buildProto {
            writeTag(1, 2) // packet field in ToRadio
            writeBytes(adminPacket)
        }
    }

    /**
     * The `User` payload carried in NODEINFO packets. `id` is always ours; the
     * names are written when non-blank (or always when [ownUser] is null), and
     * every other field of [ownUser] is copied through unchanged.
     */
    internal fun ownUserPayload(
        myHexId: String,
        longName: String,
        shortName: String,
        ownUser: ByteArray?,
    ): ByteArray = buildProto {
        // The id is "!" followed by the lowercased hex id, so "A1B2C3D4" becomes "!a1b2c3d4". It
        // is always written first, and any id in ownUser is skipped below.
        writeTag(1, 2) // User.id — always ours
        writeBytes("!${myHexId.lowercase()}".encodeToByteArray())
        // Track which fields we've set explicitly so we don't double-write them
        // if ownUser also contains them (explicit fields must win).
        val explicitFields = mutableSetOf<Int>()
        explicitFields += 1 // id always written above
        // Three outcomes. With ownUser null, long_name is always written, even when blank (after
        // clamping). With ownUser given and a non-blank longName, ours is written and the card's
        // is skipped. With ownUser given and a blank longName, field 2 is not recorded, so the
        // card's long_name is copied instead.
        if (longName.isNotBlank() || ownUser == null) {
            writeTag(2, 2) // User.long_name — ours overrides any the card carried
            writeBytes(NodeNameLimits.clampLongName(longName).encodeToByteArray())
            explicitFields += 2
        }
        // short_name follows the same three-way rule as long_name, using clampShortName.
        if (shortName.isNotBlank() || ownUser == null) {
            writeTag(3, 2) // User.short_name - ours overrides any the card carried
            writeBytes(NodeNameLimits.clampShortName(shortName).encodeToByteArray())
            explicitFields += 3
        }
        // Fields are copied in the order ownUser holds them, after id and the names, and each is
        // re-emitted with its original field number and wire type.
        if (ownUser != null) {
            // Copy all fields from ownUser, skipping any we already wrote explicitly.
            val r = ProtoReader(ownUser)
            while (r.hasNext()) {
                val tag = r.readTag()
                // Every occurrence of a recorded field is skipped, so if the card holds field 2
                // twice, both copies are dropped once ours has been written.
                if (tag in explicitFields) { r.skipCurrent(); continue }
                // Only wire types 0, 2 and 5 are re-encoded. A field of any other type, such as
                // 64-bit fixed (wire type 1), is skipped and does not appear in the output.
                when (r.wireType) {
                    0 -> {
                        writeTag(tag, 0)
                        writeVarint(r.readVarint())
                    }
                    2 -> {
                        writeTag(tag, 2)
                        writeBytes(r.readBytes())
                    }
                    5 -> {
                        writeTag(tag, 5)
                        writeFixed32(r.readFixed32())
                    }
                    else -> r.skipCurrent()
                }
            }
        }
    }

    fun buildNodeInfoBroadcast(
        myHexId: String,
        shortName: String,
        longName: String,
        packetId: Long,
        channelIndex: Int = 0,
        hopLimit: Int? = null,
        ownUser: ByteArray? = null,
    ): ByteArray {
        // Data holds portnum 4 and the User bytes from ownUserPayload as its payload.
        val userData = buildProto {
            val user = ownUserPayload(myHexId, longName, shortName, ownUser)
            writeTag(1, 0)
            writeVarint(4)
            writeTag(2, 2)
            writeBytes(user)
        }
        val meshPacket = buildProto {
            writeTag(2, 5) // to
            // 0xFFFFFFFFL.toInt() is -1, so the fixed32 carries all 32 bits set.
            writeFixed32(0xFFFFFFFFL.toInt()) // broadcast
            writeTag(3, 0) // channel
            writeVarint(channelIndex.toLong())
            writeTag(4, 2) // data
            writeBytes(userData)
            writeTag(6, 5)
            writeFixed32(packetId.toInt())
            // This tests hopLimit alone, so a null hopLimit still gets want_ack and only an
            // explicit 0 removes it. want_ack is written before hop_limit here, and protobuf
            // readers accept fields in any order.
            if (hopLimit != 0) { // no want_ack when hop_limit is 0
                writeTag(10, 0) // want_ack
                writeVarint(1)
            }
            // hop_start mirrors hop_limit, so hopLimit 3 writes 3 to both field 9 and field 15.
            if (hopLimit != null) {
                writeTag(9, 0) // hop_limit
                writeVarint(hopLimit.toLong())
                writeTag(15, 0) // hop_start
                writeVarint(hopLimit.toLong())
            }
        }
        return buildProto {
            writeTag(1, 2) // packet
            writeBytes(meshPacket)
        }
    }

    fun buildNodeInfoRequest(
        myHexId: String,
        shortName: String,
        longName: String,
        toNodeNum: Long,
        packetId: Long,
        ownUser: ByteArray? = null,
    ): ByteArray {
        // Carries the same User payload as the broadcast, plus Data field 3 set to 1.
        val userData = buildProto {
            val user = ownUserPayload(myHexId, longName, shortName, ownUser)
            writeTag(1, 0)
            writeVarint(4)
            writeTag(2, 2)
            writeBytes(user)
            writeTag(3, 0) // wantResponse = true
            writeVarint(1)
        }
        // Directed to toNodeNum on a fixed channel 0 with want_ack and no hop fields, unlike
        // buildNodeInfoBroadcast, which takes channelIndex and hopLimit.
        val meshPacket = buildProto {
            writeTag(2, 5) // to
            writeFixed32(toNodeNum.toInt())
            writeTag(3, 0) // channel 0
            writeVarint(0)
            writeTag(4, 2) // data
            writeBytes(userData)
            writeTag(6, 5)
            writeFixed32(packetId.toInt())
            writeTag(10, 0) // want_ack
            writeVarint(1)
        }
        return buildProto {
            writeTag(1, 2) // packet
            writeBytes(meshPacket)
        }
    }

    fun buildTracerouteRequest(
        myNodeNum: Long,
        toNodeNum: Long,
        channelIndex: Int,
        packetId: Long,
        hopLimit: Int,
    ): ByteArray {
        // Data with no payload.
        val routeField = buildProto {
            // The Data has no payload field; dest (field 4, fixed32) repeats toNodeNum.
            writeTag(1, 0) // portnum
            writeVarint(70) // TRACEROUTE_APP
            writeTag(3, 0) // want_response = true
            writeVarint(1)
            writeTag(4, 5) // dest
            writeFixed32(toNodeNum.toInt())
        }
        // Sets from explicitly, and hop_start equals the required hopLimit, so passing 5 writes 5
        // to both field 9 and field 15.
        val meshPacket = buildProto {
            writeTag(1, 5)
            writeFixed32(myNodeNum.toInt()) // from
            writeTag(2, 5)
            writeFixed32(toNodeNum.toInt()) // to
            writeTag(3, 0)
            writeVarint(channelIndex.toLong())
            writeTag(4, 2)
            writeBytes(routeField)
            writeTag(6, 5)
            writeFixed32(packetId.toInt())
            writeTag(9, 0) // hop_limit
            writeVarint(hopLimit.toLong())
            writeTag(10, 0) // want_ack
            writeVarint(1)
            writeTag(15, 0) // hop_start
            writeVarint(hopLimit.toLong())
        }
        return buildProto {
            writeTag(1, 2)
            writeBytes(meshPacket)
        }
    }

    /**
     * A reachability probe: a directed `portnum = ROUTING_APP` (5) packet with
     * `want_ack = true` and hop_limit/hop_start 1; `want_response` is set when
     * [wantResponse] is true.
     */
    fun buildRoutingPing(
        myNodeNum: Long,
        toNodeNum: Long,
        channelIndex: Int,
        packetId: Long,
        wantResponse: Boolean = true,
    ): ByteArray {
        // Data field 3 is present only when wantResponse is true; dest repeats the destination
        // node.
        val routeField = buildProto {
            writeTag(1, 0) // Data.portnum
            writeVarint(5) // ROUTING_APP
            if (wantResponse) {
                writeTag(3, 0) // want_response
                writeVarint(1)
            }
            writeTag(4, 5) // dest
            writeFixed32(toNodeNum.toInt())
        }
        // hop_limit and hop_start are fixed at 1, so the probe is never relayed beyond one hop
        // regardless of the caller.
        val meshPacket = buildProto {
            writeTag(1, 5) // from
            writeFixed32(myNodeNum.toInt())
            writeTag(2, 5) // to
            writeFixed32(toNodeNum.toInt())
            writeTag(3, 0) // channel
            writeVarint(channelIndex.toLong())
            writeTag(4, 2) // decoded
            writeBytes(routeField)
            writeTag(6, 5) // id
            writeFixed32(packetId.toInt())
            writeTag(9, 0) // hop_limit
            writeVarint(1)
            writeTag(10, 0) // want_ack
            writeVarint(1)
            writeTag(15, 0) // hop_start
            writeVarint(1)
        }
        return buildProto {
            writeTag(1, 2)
            writeBytes(meshPacket)
        }
    }

    /**
     * A broadcast network test probe: a `portnum = ROUTING_APP` (5) packet with
     * no payload, sent to everyone with want_ack and the given [hopLimit].
     */
    fun buildNetworkTestProbe(
        myNodeNum: Long,
        channelIndex: Int,
        packetId: Long,
        hopLimit: Int,
    ): ByteArray {
        // The Data holds only the portnum: no payload, dest or want_response.
        val routingData = buildProto {
            writeTag(1, 0) // Data.portnum
            writeVarint(5) // ROUTING_APP
        }
        // Uses the same broadcast encoding of to as buildNodeInfoBroadcast; hopLimit is copied
        // into both field 9 and field 15.
        val meshPacket = buildProto {
            writeTag(1, 5) // from
            writeFixed32(myNodeNum.toInt())
            writeTag(2, 5) // to = broadcast
            writeFixed32(0xFFFFFFFFL.toInt())
            writeTag(3, 0) // channel
            writeVarint(channelIndex.toLong())
            writeTag(4, 2) // decoded
            writeBytes(routingData)
            writeTag(6, 5) // id
            writeFixed32(packetId.toInt())
            writeTag(9, 0) // hop_limit
            writeVarint(hopLimit.toLong())
            writeTag(10, 0) // want_ack = true
            writeVarint(1)
            writeTag(15, 0) // hop_start
            writeVarint(hopLimit.toLong())
        }
        return buildProto {
            writeTag(1, 2)
            writeBytes(meshPacket)
        }
    }

    /** Admin 'get this config section': portnum ADMIN_APP (6), want_response.
     *  [configType] is the `get_config_request` value. */
    fun buildGetConfigRequest(
        myNodeNum: Long,
        configType: Int,
        packetId: Long,
    ): ByteArray = buildAdminPacket(
        myNodeNum = myNodeNum,
        adminMessage = buildProto {
            // AdminMessage.get_config_request = 5 (varint ConfigType enum).
            writeTag(5, 0)
            // The enum value is sent as given. wantResponse = true makes buildAdminPacket add
            // Data.want_response, which the set builders leave out.
            writeVarint(configType.toLong())
        },
        packetId = packetId,
        wantResponse = true,
    )

    /** Admin 'get this module config section': [moduleConfigType] is the
     *  `get_module_config_request` value. */
    fun buildGetModuleConfigRequest(
        myNodeNum: Long,
        moduleConfigType: Int,
        packetId: Long,
    ): ByteArray = buildAdminPacket(
        myNodeNum = myNodeNum,
        adminMessage = buildProto {
            // AdminMessage.get_module_config_request = 7 (varint ModuleConfigType enum).
            writeTag(7, 0)
            // Follows the pattern of buildGetConfigRequest but uses field 7, carrying the raw
            // moduleConfigType.
            writeVarint(moduleConfigType.toLong())
        },
        packetId = packetId,
        wantResponse = true,
    )

    /** Admin 'get channel N'. */
    fun buildGetChannelRequest(
        myNodeNum: Long,
        channelIndex: Int,
        packetId: Long,
    ): ByteArray = buildAdminPacket(
        myNodeNum = myNodeNum,
        adminMessage = buildProto {
            // The channel index is sent as given in field 1, and the response is requested through
            // wantResponse.
            writeTag(1, 0) // AdminMessage.get_channel_request = 1
            writeVarint(channelIndex.toLong())
        },
        packetId = packetId,
        wantResponse = true,
    )

    /** Admin 'set a config section': [sectionBytes] goes into field
     *  [configType] + 1 of the `AdminMessage.set_config = 34` envelope. */
    fun buildSetConfig(
        myNodeNum: Long,
        configType: Int,
        sectionBytes: ByteArray,
        packetId: Long,
    ): ByteArray {
        // The section becomes field configType + 1 of a wrapper message: configType 0 gives field
        // 1, and configType 5 gives field 6. sectionBytes are embedded as is, not parsed or
        // checked.
        val config = buildProto {
            writeTag(configType + 1, 2)
            writeBytes(sectionBytes)
        }
        return buildAdminPacket(
            myNodeNum = myNodeNum,
            adminMessage = buildProto {
                writeTag(34, 2) // AdminMessage.set_config
                writeBytes(config)
            },
            packetId = packetId,
        )
    }

    /** Admin `set_module_config = 35` envelope; [sectionBytes] goes into field
     *  [moduleConfigType] + 1. */
    fun buildSetModuleConfig(
        myNodeNum: Long,
        moduleConfigType: Int,
        sectionBytes: ByteArray,
        packetId: Long,
    ): ByteArray {
        // Uses the same offset as buildSetConfig: moduleConfigType 2 lands in field 3, and the
        // wrapper is then sent as field 35.
        val moduleConfig = buildProto {
            writeTag(moduleConfigType + 1, 2)
            writeBytes(sectionBytes)
        }
        return buildAdminPacket(
            myNodeNum = myNodeNum,
            adminMessage = buildProto {
                writeTag(35, 2) // AdminMessage.set_module_config
                writeBytes(moduleConfig)
            },
            packetId = packetId,
        )
    }

    /** Admin 'set_owner = 32': a fresh `User{long_name, short_name}` only. */
    fun buildSetOwner(
        myNodeNum: Long,
        longName: String,
        shortName: String,
        packetId: Long,
    ): ByteArray {
        // Carries only the two names, clamped through NodeNameLimits. It has no id and none of the
        // other User fields, unlike ownUserPayload, which passes a card's fields through.
        val user = buildProto {
            writeTag(2, 2) // User.long_name
            writeBytes(NodeNameLimits.clampLongName(longName).encodeToByteArray())
            writeTag(3, 2) // User.short_name
            writeBytes(NodeNameLimits.clampShortName(shortName).encodeToByteArray())
        }
        return buildAdminPacket(
            myNodeNum = myNodeNum,
            adminMessage = buildProto {
                writeTag(32, 2) // AdminMessage.set_owner
                writeBytes(user)
            },
            packetId = packetId,
        )
    }

    /** Admin transaction brackets (begin_edit/commit = fields 64/65), each sent
     *  alone in its own AdminMessage. */
    fun buildBeginEditSettings(myNodeNum: Long, packetId: Long): ByteArray = buildAdminPacket(
        myNodeNum = myNodeNum,
        adminMessage = buildProto { writeTag(64, 0); writeVarint(1) }, // begin_edit_settings = true
        packetId = packetId,
    )

    /**
     * Begin and commit are built independently. Nothing here records whether a begin was sent, so
     * pairing them around set_* frames and keeping their order is left to the caller.
     */
    fun buildCommitEditSettings(myNodeNum: Long, packetId: Long): ByteArray = buildAdminPacket(
        myNodeNum = myNodeNum,
        adminMessage = buildProto { writeTag(65, 0); writeVarint(1) }, // commit_edit_settings = true
        packetId = packetId,
    )

    /** Clear the device's fixed position. */
    fun buildRemoveFixedPosition(myNodeNum: Long, packetId: Long): ByteArray =
        buildAdminPacket(
            myNodeNum = myNodeNum,
            adminMessage = buildProto {
                // The boolean true is encoded as the varint 1.
                writeTag(42, 0) // AdminMessage.remove_fixed_position = bool
                writeVarint(1)
            },
            packetId = packetId,
        )

    /** Pin the device to a fixed position (Position.latitude_i/longitude_i sfixed32
     *  + altitude). */
    fun buildSetFixedPosition(
        myNodeNum: Long,
        latitudeI: Int,
        longitudeI: Int,
        altitudeMeters: Int,
        packetId: Long,
    ): ByteArray {
        // Latitude and longitude are fixed32 fields carrying the Int's bit pattern, so -1 is sent
        // as four 0xFF bytes. Altitude goes in field 3 as a varint built with toLong.
        val position = buildProto {
            writeTag(1, 5) // latitude_i (sfixed32)
            writeFixed32(latitudeI)
            writeTag(2, 5) // longitude_i (sfixed32)
            writeFixed32(longitudeI)
            writeTag(3, 0)
            writeVarint(altitudeMeters.toLong())
        }
        return buildAdminPacket(
            myNodeNum = myNodeNum,
            adminMessage = buildProto {
                writeTag(41, 2) // AdminMessage.set_fixed_position
                writeBytes(position)
            },
            packetId = packetId,
        )
    }

    /**
     * A want-response `POSITION_APP` request from our node to itself, to read
     * the radio's own position on demand. No channel, hop_limit or want_ack
     * fields are set.
     */
    fun buildOwnPositionRequest(
        myNodeNum: Long,
        packetId: Long,
    ): ByteArray {
        // Data{portnum=POSITION_APP(3), want_response=true}
        val positionData = buildProto {
            // The Data holds no payload, only portnum 3 and want_response.
            writeTag(1, 0) // Data.portnum
            writeVarint(3) // POSITION_APP
            writeTag(3, 0) // Data.want_response = true
            writeVarint(1)
        }
        val meshPacket = buildProto {
            writeTag(1, 5) // from (fixed32)
            // The node number is converted once and used for both from and to.
            val n = myNodeNum.toInt()
            writeFixed32(n)
            writeTag(2, 5) // to = the radio's own node
            writeFixed32(n)
            writeTag(4, 2) // decoded
            writeBytes(positionData)
            writeTag(6, 5)
            writeFixed32(packetId.toInt())
        }
        return buildProto {
            writeTag(1, 2) // ToRadio.packet
            writeBytes(meshPacket)
        }
    }

    /**
     * Broadcast our own `POSITION_APP` fix (latitude/longitude only) on
     * channel 0, without want_ack. [hopLimit], when given, sets both
     * hop_limit and hop_start.
     */
    fun buildPositionBroadcast(
        myNodeNum: Long,
        latitudeI: Int,
        longitudeI: Int,
        packetId: Long,
        hopLimit: Int? = null,
    ): ByteArray {
        // The Position holds only fields 1 and 2, with no altitude.
        val position = buildProto {
            writeTag(1, 5) // Position.latitude_i (sfixed32)
            writeFixed32(latitudeI)
            writeTag(2, 5) // Position.longitude_i (sfixed32)
            writeFixed32(longitudeI)
        }
        val positionData = buildProto {
            writeTag(1, 0) // Data.portnum
            writeVarint(3) // POSITION_APP
            writeTag(2, 2) // Data.payload
            writeBytes(position)
        }
        // Unlike the other broadcasts, this packet has no want_ack field at all.
        val meshPacket = buildProto {
            writeTag(1, 5) // from
            writeFixed32(myNodeNum.toInt())
            writeTag(2, 5) // to = broadcast
            writeFixed32(0xFFFFFFFFL.toInt())
            writeTag(3, 0) // channel 0
            writeVarint(0)
            writeTag(4, 2) // decoded
            writeBytes(positionData)
            writeTag(6, 5) // id
            writeFixed32(packetId.toInt())
            if (hopLimit != null) {
                writeTag(9, 0) // MeshPacket.hop_limit
                writeVarint(hopLimit.toLong())
                writeTag(15, 0) // MeshPacket.hop_start
                writeVarint(hopLimit.toLong())
            }
        }
        return buildProto {
            writeTag(1, 2) // packet
            writeBytes(meshPacket)
        }
    }

    /**
     * Admin reboot: sends AdminMessage.reboot_seconds (field 97). Firmware reboots
     * the radio after [seconds].
     */
    fun buildReboot(
        myNodeNum: Long,
        seconds: Int,
        packetId: Long,
    ): ByteArray = buildAdminPacket(
        myNodeNum = myNodeNum,
        adminMessage = buildProto {
            // seconds is widened with toLong and written as a varint without any range check.
            writeTag(97, 0) // AdminMessage.reboot_seconds
            writeVarint(seconds.toLong())
        },
        packetId = packetId,
    )

    /**
     * Admin: set the connected radio's UTC wall clock = AdminMessage.set_time_only = 43 (fixed32
     * epoch secs).
     */
    fun buildSetTime(
        myNodeNum: Long,
        epochSeconds: Int,
        packetId: Long,
    ): ByteArray = buildAdminPacket(
        myNodeNum = myNodeNum,
        adminMessage = buildProto {
            // epochSeconds is an Int written as wire type 5, so the four bytes carry its bit
            // pattern directly.
            writeTag(43, 5) // AdminMessage.set_time_only
            writeFixed32(epochSeconds)
        },
        packetId = packetId,
    )

    /**
     * Admin: import a shared contact = AdminMessage.add_contact (field 66).
     * [sharedContact] is the already-encoded `SharedContact` message.
     */
    fun buildAddContact(
        myNodeNum: Long,
        sharedContact: ByteArray,
        packetId: Long,
    ): ByteArray = buildAdminPacket(
        myNodeNum = myNodeNum,
        adminMessage = buildProto { writeTag(66, 2); writeBytes(sharedContact) }, // AdminMessage.add_contact
        packetId = packetId,
    )

    /**
     * Wraps [adminMessage] in an ADMIN_APP Data packet addressed from and to our
     * own node, with want_ack, priority 70 and hop_limit/hop_start 3.
     */
    private fun buildAdminPacket(
        myNodeNum: Long,
        adminMessage: ByteArray,
        packetId: Long,
        /** Sets `Data.want_response`; used by the `get_*_request` builders. */
        wantResponse: Boolean = false,
    ): ByteArray {
        // The Data holds portnum 6 and the admin message, and field 3 is added only for the get_*
        // requests.
        val adminEnvelope = buildProto {
            writeTag(1, 0)
            writeVarint(6) // portnum = ADMIN_APP
            writeTag(2, 2)
            writeBytes(adminMessage)
            if (wantResponse) {
                writeTag(3, 0) // Data.want_response
                writeVarint(1)
            }
        }
        // from and to are both our node, and hop_limit 3, want_ack and priority 70 are fixed for
        // every command built through this helper.
        val meshPacket = buildProto {
            writeTag(1, 5) // from
            val n = myNodeNum.toInt()
            writeFixed32(n)
            writeTag(2, 5) // to = our own node
            writeFixed32(n)
            writeTag(3, 0) // channel 0
            writeVarint(0)
            writeTag(4, 2) // decoded
            writeBytes(adminEnvelope)
            writeTag(6, 5) // id
            writeFixed32(packetId.toInt())
            writeTag(9, 0) // hop_limit
            writeVarint(3)
            writeTag(10, 0) // want_ack
            writeVarint(1)
            writeTag(11, 0) // priority
            writeVarint(70)
            // hop_start is set equal to hop_limit, both 3.
            writeTag(15, 0) // MeshPacket.hop_start
            writeVarint(3)
        }
        return buildProto {
            writeTag(1, 2)
            writeBytes(meshPacket)
        }
    }

    /** Sends [bytes] over the transport. */
    suspend fun send(bytes: ByteArray) {
        // Suspends until transport.send returns. Nothing here catches exceptions, so a failure
        // inside the transport reaches the caller.
        transport.send(bytes)
    }
}
