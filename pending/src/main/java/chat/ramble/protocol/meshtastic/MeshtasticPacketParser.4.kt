/*
 * Reads the fields of a Meshtastic Data message and turns its payload into one typed `Event`,
 * picked by port number. Text, position, traceroute, node info, status, beacon and routing
 * payloads are decoded inline with nested `ProtoReader` passes. Telemetry goes to
 * `parseTelemetry`, and admin replies go to `parseAdminResponse`. Reception metadata (snr, rssi,
 * hops, relay, mqtt and signing flags) comes in as arguments and is copied unchanged onto
 * whichever event is built. An unsupported port, or a required payload that is absent, yields
 * `Event.Unknown`.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.Reaction
import chat.ramble.protocol.meshcore.MeshCoreChannelData
import chat.ramble.util.PositionPlausibility
import chat.ramble.util.currentTimeMs

/**
 * Turns decoded Meshtastic data payloads into protocol events.
 */
object MeshtasticPacketParser {

    /**
     * Works in two passes: first it collects the envelope fields in any wire order, then it
     * dispatches on the port number. Each branch decodes only its own payload. A repeated scalar
     * tag overwrites the earlier value, so the last occurrence wins.
     */
    private fun parseData(
        nodeId: String, decoded: ByteArray, fromContactId: String, fromHex: String,
        packetId: String, timestampMs: Long, nodeTimestampMs: Long?, channelIndex: Int, toNodeNum: Long,
        hops: Int?, meshPacketId: Long,
        hopStart: Int, hopLimit: Int,
        rssi: Int? = null, snr: Float? = null, relayNodeId: String? = null,
        viaMqtt: Boolean = false, xeddsaSigned: Boolean = false,
    ): Event {
        // These zero defaults carry meaning later. `emoji` 0 means "not a reaction", `replyId` 0
        // means "not a reply", and `requestId` 0 means "not an ack". So a field that is absent on
        // the wire behaves the same as one explicitly set to zero.
        var portnum = 0
        var payload: ByteArray? = null
        var wantResponse = false
        var emoji = 0L
        var replyId = 0L
        var bitfield = 0
        var requestId = 0L

        val reader = ProtoReader(decoded)
        while (reader.hasNext()) {
            when (reader.readTag()) {
                1 -> portnum = reader.readVarint().toInt()
                2 -> payload = reader.readBytes()
                3 -> wantResponse = reader.readVarint() != 0L
                // `readFixed32` yields a signed Int, so the value is widened and masked to keep it
                // unsigned. For example, a raw 0xFFFFFFFF read as -1 becomes 4294967295 instead of
                // staying negative.
                6 -> requestId = reader.readFixed32().toLong().and(0xFFFFFFFFL)
                8 -> emoji = reader.readUInt32()
                7 -> replyId = reader.readUInt32()
                // `bitfield` is used only when building `AckReceived`; every other branch ignores
                // it.
                99 -> bitfield = reader.readVarint().toInt()
                else -> reader.skipCurrent()
            }
        }

        return when (portnum) {
            1 -> {
                // Strip the sender hint / session passkey envelope before using the text
                val raw = payload ?: return Event.Unknown
                val rawText = raw.decodeToString()
                // `decode` returns a pair: the visible text and an optional session passkey, which
                // is forwarded only on the plain-text event.
                val (textPayload, passkey) = MeshtasticSenderHint.decode(rawText)

                // A non-zero `emoji` turns the text into a reaction instead of a message. Its id
                // uses the same "$nodeId:$replyId" form as `replyTo` below, so a reaction with
                // `nodeId` "n1" and `replyId` 42 gets the id "n1:42".
                if (emoji != 0L) {
                    val reaction = Reaction(
                        id = "$nodeId:$replyId",
                        fromId = fromContactId,
                        emoji = textPayload,
                        timestampMs = timestampMs,
                    )
                    // Carries the reception metadata of the packet that delivered it.
                    return Event.ReactionReceived(
                        reaction,
                        snr = snr,
                        rssi = rssi,
                        hops = hops,
                        relayNodeId = relayNodeId,
                    )
                }
                val replyTo = if (replyId != 0L) "$nodeId:$replyId" else null
                // `hopLimit` is filled from `hopStart`, and only when it is positive; a `hopStart`
                // of 0 becomes null rather than 0.
                val message = Message(
                    id = packetId,
                    fromId = fromContactId,
                    toId = nodeId,
                    text = textPayload,
                    replyToId = replyTo,
                    timestampMs = timestampMs,
                    nodeTimestampMs = nodeTimestampMs,
                    hopsUsed = hops,
                    hopLimit = hopStart.takeIf { it > 0 },
                    snr = snr,
                    rssi = rssi,
                    relayNodeId = relayNodeId,
                    viaMqtt = viaMqtt,
                    xeddsaSigned = xeddsaSigned,
                )
                Event.TextMessageReceived(message, channelIndex, toNodeNum, rxSessionPasskey = passkey)
            }
            67 -> {
                // Protobuf telemetry (TELEMETRY_APP), handled by its own parser.
                val raw = payload ?: return Event.Unknown
                // A missing rx time is passed to `parseTelemetry` as 0, the same convention the
                // other branches use.
                parseTelemetry(
                    raw, fromHex, fromContactId, channelIndex, snr, rssi, relayNodeId, hops,
                    meshPacketId, nodeTimestampMs ?: 0L,
                )
            }
            256 -> {
                // PRIVATE_APP: only image datagrams are accepted; anything else is Unknown.
                val raw = payload ?: return Event.Unknown
                // `readDatagram` returning null and a datagram that is not an image both end in
                // `Event.Unknown`, so only image datagrams produce a message.
                val datagram = MeshCoreChannelData.readDatagram(raw)
                    ?.takeIf { it.isImage() }
                    ?: return Event.Unknown
                val textPart = datagram.text
                val message = Message(
                    id = packetId,
                    fromId = fromContactId,
                    toId = nodeId,
                    text = textPart,
                    timestampMs = timestampMs,
                    nodeTimestampMs = nodeTimestampMs,
                    hopsUsed = hops,
                    hopLimit = hopStart.takeIf { it > 0 },
                    snr = snr,
                    rssi = rssi,
                    relayNodeId = relayNodeId,
                    viaMqtt = viaMqtt,
                    xeddsaSigned = xeddsaSigned,
                )
                // Summary line followed by a hex dump, 16 bytes per line.
                val packetMeta = buildString {
                    append("PRIVATE_APP (256) · ")
                    append(datagram.summary)
                    append('\n')
                    // The mask with 0xFF keeps negative bytes to two hex digits, so -1 prints
                    // "ff". A 20-byte payload prints as two lines: 16 bytes, then 4.
                    append(raw.toList().chunked(16).joinToString("\n") { line ->
                        line.joinToString(" ") { b -> "%02x".format(b.toInt() and 0xFF) }
                    })
                }
                Event.TextMessageReceived(message, channelIndex, toNodeNum, packetMeta = packetMeta)
            }
            3 -> {
                // Position
                var lat: Int? = null
                // `lat` and `lon` stay signed Ints (no mask), so southern and western coordinates
                // keep their sign.
                var lon: Int? = null
                var rawTs: Long? = null
                var posTs: Long? = null
                val positionBytes = payload
                if (positionBytes != null) {
                    val posReader = ProtoReader(positionBytes)
                    while (posReader.hasNext()) {
                        when (posReader.readTag()) {
                            1 -> lat = posReader.readFixed32()
                            2 -> lon = posReader.readFixed32()
                            // Position.time (4) and .timestamp (7), unsigned 32-bit values.
                            4 -> rawTs = posReader.readFixed32().toLong().and(0xFFFFFFFFL)
                            // Both time fields are masked to unsigned before
                            // `plausiblePositionTime` sees them; a field that is absent stays
                            // null.
                            7 -> posTs = posReader.readFixed32().toLong().and(0xFFFFFFFFL)
                            else -> posReader.skipCurrent()
                        }
                    }
                }
                // Treat implausible coordinates as unknown.
                if (lat != null && lon != null && !PositionPlausibility.isPlausibleE7(lat, lon)) {
                    // Both coordinates are cleared together so the event never holds a half
                    // position. If only one of them arrived, the plausibility check is skipped and
                    // that single value is passed through.
                    lat = null
                    lon = null
                }
                Event.PositionReceived(
                    fromContactId, fromHex, channelIndex,
                    snr, rssi, relayNodeId,
                    lat, lon, hops,
                    toNodeNum, meshPacketId,
                    // 0 when the packet carries no rx time.
                    nodeTimestampMs ?: 0L,
                    plausiblePositionTime(rawTs),
                    plausiblePositionTime(posTs),
                )
            }
            70 -> {
                // RouteDiscovery (traceroute) response
                val route = mutableListOf<Long>()
                val snrTowards = mutableListOf<Int>()
                val routeBack = mutableListOf<Long>()
                val snrBack = mutableListOf<Int>()
                val routeBytes = payload
                // An empty or absent payload still yields a `TracerouteReceived` event, with all
                // four lists empty.
                if (routeBytes != null && routeBytes.isNotEmpty()) {
                    val tracerouteReader = ProtoReader(routeBytes)
                    // Repeated fields arrive either packed (wire type 2) or one value per tag.
                    while (tracerouteReader.hasNext()) {
                        when (tracerouteReader.readTag()) {
                            // Wire type 2 means the field holds a packed block. That block is read
                            // with its own reader until it is exhausted; otherwise the tag carries
                            // a single value.
                            1 -> if (tracerouteReader.wireType == 2) {
                                val r = ProtoReader(tracerouteReader.readBytes())
                                while (r.hasNext()) route.add(r.readFixed32().toLong().and(0xFFFFFFFFL))
                            } else {
                                route.add(tracerouteReader.readFixed32().toLong().and(0xFFFFFFFFL))
                            }
                            2 -> if (tracerouteReader.wireType == 2) {
                                val r = ProtoReader(tracerouteReader.readBytes())
                                // SNR entries are varints read as Int. No scaling is applied here,
                                // so the raw encoded values are passed on.
                                while (r.hasNext()) snrTowards.add(r.readVarint().toInt())
                            } else {
                                snrTowards.add(tracerouteReader.readVarint().toInt())
                            }
                            3 -> if (tracerouteReader.wireType == 2) {
                                val r = ProtoReader(tracerouteReader.readBytes())
                                while (r.hasNext()) routeBack.add(r.readFixed32().toLong().and(0xFFFFFFFFL))
                            } else {
                                routeBack.add(tracerouteReader.readFixed32().toLong().and(0xFFFFFFFFL))
                            }
                            4 -> if (tracerouteReader.wireType == 2) {
                                val r = ProtoReader(tracerouteReader.readBytes())
                                while (r.hasNext()) snrBack.add(r.readVarint().toInt())
                            } else {
                                snrBack.add(tracerouteReader.readVarint().toInt())
                            }
                            else -> tracerouteReader.skipCurrent()
                        }
                    }
                }
                // Node numbers were masked to unsigned, so `%08x` always gives 8 lowercase hex
                // digits. For example, 0x1234 becomes "00001234".
                fun toHexIds(ids: List<Long>) = ids.map { "%08x".format(it) }
                // `requestId` from the envelope becomes `responseMeshPacketId`, linking this reply
                // to the traceroute request it answers.
                Event.TracerouteReceived(
                    fromNode = fromContactId, fromPrimary = fromHex, toNum = toNodeNum,
                    timestampMs = timestampMs,
                    route = toHexIds(route), snrTowards = snrTowards,
                    routeBack = toHexIds(routeBack), snrBack = snrBack,
                    hopStart = hopStart, hopLimit = hopLimit, rxSnr = snr,
                    channelIndex = channelIndex, responseMeshPacketId = requestId,
                    meshPacketId = meshPacketId, relayNodeId = relayNodeId, viaMqtt = viaMqtt,
                )
            }
            4 -> {
                // NODEINFO_APP: User protobuf
                var userId = ""      // string id   field 1 — "!primary" form
                var longName = ""    // string long_name field 2
                var shortName = ""   // string short_name field 3
                var hwModel = ""     // HardwareModel enum field 5
                var publicKey: ByteArray? = null  // bytes public_key field 8
                // "CLIENT" is used when field 7 is absent; otherwise `meshtasticRoleName` maps the
                // enum number to a name.
                var role = "CLIENT"  // DeviceRole enum field 7

                // Unlike position and traceroute, a missing payload here ends with `Event.Unknown`
                // instead of an empty event.
                val nodeInfoReader = ProtoReader(payload ?: return Event.Unknown)
                while (nodeInfoReader.hasNext()) {
                    when (nodeInfoReader.readTag()) {
                        1 -> userId = nodeInfoReader.readString()
                        2 -> longName = nodeInfoReader.readString()
                        3 -> shortName = nodeInfoReader.readString()
                        // The hardware model is stored as the decimal enum number, for example
                        // "9". It is left unmapped here, and it stays empty, so becomes null
                        // below, when the field is absent.
                        5 -> hwModel = nodeInfoReader.readVarint().toString()
                        7 -> role = meshtasticRoleName(nodeInfoReader.readVarint().toInt())
                        8 -> publicKey = nodeInfoReader.readBytes()
                        else -> nodeInfoReader.skipCurrent()
                    }
                }
                // "!A1B2C3D4" becomes "a1b2c3d4". If the user id is empty, the packet's `fromHex`
                // stands in.
                val primaryUserId = userId.removePrefix("!").lowercase().ifEmpty { fromHex }
                // The contact id comes from the public key only when a key is present and
                // `Contact.isLowEntropyKey` rejects it as low-entropy. Otherwise a provisional id
                // is derived from the primary id, so the same node can change id once it sends a
                // usable key.
                val resolvedId = if (publicKey != null && !Contact.isLowEntropyKey(publicKey)) {
                    Contact.idFromPublicKey(publicKey)
                } else {
                    Contact.provisionalMeshtasticId(primaryUserId)
                }
                val contact = Contact(
                    id = resolvedId,
                    publicKey = publicKey,
                    primaryId = primaryUserId,
                    shortName = shortName.ifEmpty { null },
                    longName = longName.ifEmpty { null },
                    hwModel = hwModel.ifEmpty { null },
                    contactRole = meshtasticContactRole(role),
                    protocol = NodeProtocol.MESHTASTIC,
                    firstSeenMs = currentTimeMs(),
                    lastSeenMs = currentTimeMs(),
                    xeddsaSigned = xeddsaSigned,
                )
                // envelope_time_ms = the packet's rx time, 0 when it carries none.
                Event.NodeInfoReceived(
                    contact, channelIndex, snr, rssi, relayNodeId, hops,
                    fromNum = toNodeNum, meshPacketId = meshPacketId,
                    envelopeTimeMs = nodeTimestampMs ?: 0L,
                )
            }
            6 -> {
                // ADMIN_APP: config/channel responses from the connected device
                payload?.let { parseAdminResponse(it) } ?: Event.Unknown
            }
            36 -> {
                // Status message protobuf: field 1 — string status.
                var status = ""
                // Only field 1 is kept, and the status stays "" if it is missing; the missing
                // payload itself gives `Event.Unknown`.
                val r = ProtoReader(payload ?: return Event.Unknown)
                while (r.hasNext()) {
                    when (r.readTag()) {
                        1 -> status = r.readString()
                        else -> r.skipCurrent()
                    }
                }
                Event.StatusMessageReceived(fromContactId, fromHex, status, envelopeTimeMs = nodeTimestampMs ?: 0L)
            }
            37 -> {
                // Beacon: name (1), nested identity block (2), fw id (3), optional field 4.
                var name = ""
                var hasIdent = false
                var identVersion = 0
                var identPayload: ByteArray? = null
                var identContentId = ""
                var fwId = 0
                var field4: Int? = null
                val beaconReader = ProtoReader(payload ?: return Event.Unknown)
                while (beaconReader.hasNext()) {
                    when (beaconReader.readTag()) {
                        1 -> name = beaconReader.readString()
                        2 -> {
                            // The nested block is parsed with its own reader, so its tags 1 to 3
                            // never clash with the outer beacon tags.
                            val identReader = ProtoReader(beaconReader.readBytes())
                            while (identReader.hasNext()) {
                                when (identReader.readTag()) {
                                    1 -> identVersion = identReader.readVarint().toInt()
                                    // An empty payload inside the block is stored as null, not as
                                    // a zero-length array.
                                    2 -> identPayload = identReader.readBytes().takeIf { it.isNotEmpty() }
                                    3 -> identContentId = identReader.readString()
                                    else -> identReader.skipCurrent()
                                }
                            }
                            // `hasIdent` is set once field 2 is present, even if the nested block
                            // is empty, so an empty block still counts as present.
                            hasIdent = true
                        }
                        3 -> fwId = beaconReader.readVarint().toInt()
                        4 -> field4 = beaconReader.readVarint().toInt()
                        else -> beaconReader.skipCurrent()
                    }
                }
                Event.MeshBeaconReceived(
                    fromContactId, fromHex, name,
                    hasIdent, identVersion, identContentId,
                    identPayload, fwId, field4,
                    channelIndex, snr, rssi, hops, meshPacketId, nodeTimestampMs ?: 0L,
                )
            }
            5 -> {
                // Routing: a non-zero request_id makes this an ack for that packet
                // (error_reason in field 3); otherwise a bare want_response is a ping.
                if (requestId != 0L) {
                    var errorReason = 0
                    val routingBytes = payload
                    // An empty or missing routing payload leaves `errorReason` at 0 while still
                    // reporting the ack.
                    if (routingBytes != null && routingBytes.isNotEmpty()) {
                        val routingReader = ProtoReader(routingBytes)
                        while (routingReader.hasNext()) {
                            when (routingReader.readTag()) {
                                3 -> errorReason = routingReader.readVarint().toInt()
                                else -> routingReader.skipCurrent()
                            }
                        }
                    }
                    Event.AckReceived(requestId, errorReason, fromHex, relayNodeId, rssi, snr, hops, bitfield)
                } else if (wantResponse) {
                    Event.PingRequestReceived(
                        fromNode = fromContactId,
                        fromPrimary = fromHex,
                        myNodeNum = toNodeNum,
                        timestampMs = timestampMs,
                        channelIndex = channelIndex,
                        rxSnr = snr,
                        rxRssi = rssi,
                        hopsUsed = hops,
                    )
                } else {
                    // A routing packet with neither a request id nor `wantResponse` set has no
                    // meaning here.
                    Event.Unknown
                }
            }
            else -> Event.Unknown
        }
    }

    /**
     * Returns on the first recognised response field, so any later fields in the same message are
     * never read. Unrecognised top-level fields are skipped until one matches or the data ends.
     */
    private fun parseAdminResponse(payload: ByteArray): Event {
        // AdminMessage field 2: get_channel_response — Channel message, index in field 1.
        // AdminMessage field 6: get_config_response — Config message, oneof field N is section N-1.
        // AdminMessage field 8: get_module_config_response — ModuleConfig message, same layout.
        val reader = ProtoReader(payload)
        while (reader.hasNext()) {
            when (reader.readTag()) {
                2 -> {
                    val channelBytes = reader.readBytes()
                    val cReader = ProtoReader(channelBytes)
                    // Stays 0 when the Channel message omits field 1. The full channel bytes are
                    // returned either way, for the caller to decode.
                    var idx = 0
                    while (cReader.hasNext()) {
                        when (cReader.readTag()) {
                            1 -> idx = cReader.readVarint().toInt()
                            else -> cReader.skipCurrent()
                        }
                    }
                    return Event.AdminChannelResponse(idx, channelBytes)
                }
                6 -> {
                    val configBytes = reader.readBytes()
                    val cReader = ProtoReader(configBytes)
                    while (cReader.hasNext()) {
                        val typeTag = cReader.readTag()
                        val sectionBytes = cReader.readBytes()
                        // Tag 1 maps to section 0, and tag 11 maps to 10. That is out of range, so
                        // the loop moves on to the next tag instead of returning.
                        val typeIdx = typeTag - 1   // oneof field N → 0-based section index
                        if (typeIdx in 0..9) return Event.AdminConfigResponse(typeIdx, sectionBytes)
                    }
                    // Reached when no tag in the Config message falls in sections 0 to 9.
                    return Event.Unknown
                }
                8 -> {
                    val configBytes = reader.readBytes()
                    val cReader = ProtoReader(configBytes)
                    while (cReader.hasNext()) {
                        val typeTag = cReader.readTag()
                        val sectionBytes = cReader.readBytes()
                        val typeIdx = typeTag - 1
                        // The same mapping as the config branch, with a wider range: tags 1 to 16
                        // become module sections 0 to 15.
                        if (typeIdx in 0..15) return Event.AdminModuleConfigResponse(typeIdx, sectionBytes)
                    }
                    return Event.Unknown
                }
                else -> reader.skipCurrent()
            }
        }
        // Reached when none of fields 2, 6 or 8 appears in the payload.
        return Event.Unknown
    }

}
