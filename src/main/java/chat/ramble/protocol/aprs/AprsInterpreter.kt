/*
 * Maps one received AX.25 frame and its already-decoded APRS packet to an AprsInterpretation that
 * lists the stations heard and the content to surface. interpret always credits each via entry of
 * the heard digipeater path as a digipeater. It then either unwraps a third-party packet,
 * crediting the frame's sender as an iGate and describing the inner packet, or describes the
 * packet directly against the frame's own source and destination. describe picks a station role
 * and content for each packet kind, handing messages to routeMessage and foreign acks or rejects
 * to overheard, while isOwn compares addressees with the caller's own address. The object holds no
 * state.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ContactRole

/**
 * Turns a raw [Ax25Frame] into the protocol's verdict: who is involved and
 * what they are saying.
 */
object AprsInterpreter {

    /**
     * [packet] is the frame's payload already decoded.
     */
    fun interpret(
        frame: Ax25Frame,
        packet: AprsPacket,
        ownAddress: String?,
    ): AprsInterpretation {
        // Only the via entries of the heard path become digipeater evidence, and they lead every
        // stations list returned below, ahead of any gate and the described station.
        val relays = HeardPath.of(frame.digipeaters).via.map {
            StationEvidence(callSsid = it, role = ContactRole.APRS_DIGIPEATER)
        }
        // For third-party traffic this over-the-air sender is credited as the gate, while the
        // inner packet's source becomes the reported source.
        val origin = frame.source.text

        if (packet is AprsPacket.ThirdParty) {
            val viaGate = StationEvidence(
                callSsid = origin,
                role = ContactRole.APRS_IGATE,
            )
            // The inner station is described with its source uppercased and everything from the
            // first '-' of the inner destination dropped, e.g. "APRS-1" becomes tocall "APRS",
            // before the device lookup.
            val (station, content) = describe(
                callsign = packet.source.uppercase(),
                tocall = packet.destination.substringBefore('-'),
                packet = packet.packet,
                ownAddress = ownAddress,
            )
            // An internet-originated frame that is not message traffic only
            // credits the relays and the gate that carried it.
            if (packet.viaInternet && !isMessageTraffic(content)) {
                // Here the source stays the over-the-air sender, viaInternet is reported false and
                // content is null, so nothing from the inner packet reaches the result.
                return AprsInterpretation(
                    source = origin,
                    heard = HeardPath.of(frame.digipeaters),
                    viaInternet = false,
                    gateway = null,
                    stations = relays + viaGate,
                    content = null,
                )
            }
            // Reached for message traffic or for any third-party packet not flagged viaInternet:
            // the inner source is reported, the over-the-air sender becomes the gateway, and
            // stations run relays, then gate, then inner station.
            return AprsInterpretation(
                source = packet.source.uppercase(),
                heard = HeardPath.of(frame.digipeaters),
                viaInternet = packet.viaInternet,
                gateway = origin,
                stations = relays + viaGate + station,
                content = content,
            )
        }

        // Non-third-party frames pass the frame's destination call to describe as the tocall,
        // unaltered.
        val (station, content) = describe(origin, frame.destination.call, packet, ownAddress)
        // A frame with no decodable content may still be shown as a raw beacon.
        val shown = content ?: beaconOf(frame, packet)
        // Frames handled here never report a gate or internet origin.
        return AprsInterpretation(
            source = origin,
            heard = HeardPath.of(frame.digipeaters),
            viaInternet = false,
            gateway = null,
            stations = relays + station,
            content = shown,
        )
    }

    /**
     * Returns station evidence plus optional content for one packet, and null content means the
     * packet adds station evidence only. Every branch attaches the device identity looked up from
     * tocall.
     */
    private fun describe(
        callsign: String,
        tocall: String,
        packet: AprsPacket,
        ownAddress: String?,
    ): Pair<StationEvidence, AprsContent?> {
        val identity = AprsDeviceId.describe(tocall)
        return when (packet) {
            is AprsPacket.Position -> {
                val symbol = packet.position.symbol
                // A role derived from the symbol wins; otherwise messaging true makes a station,
                // and false or null messaging makes a tracker.
                val role = AprsStationClassifier.fromSymbol(symbol)
                    ?: if (packet.messaging == true) ContactRole.APRS_STATION else ContactRole.APRS_TRACKER
                // A blank or whitespace-only comment is stored as null rather than as an empty
                // string.
                val station = StationEvidence(
                    callSsid = callsign,
                    role = role,
                    symbol = symbol,
                    hardware = identity,
                    comment = packet.comment.trim().ifEmpty { null },
                    phg = packet.phg,
                )
                // A position that carries weather becomes weather content that keeps the position;
                // otherwise it is plain position content.
                val content: AprsContent = packet.weather
                    ?.let { AprsContent.Weather(it, packet.position) }
                    ?: AprsContent.Position(packet.position)
                station to content
            }

            is AprsPacket.Weather -> StationEvidence(
                callSsid = callsign,
                role = ContactRole.APRS_WEATHER,
                hardware = identity,
            ) to AprsContent.Weather(packet.weather, null)

            is AprsPacket.Status -> StationEvidence(
                callSsid = callsign,
                role = null,
                hardware = identity,
            ) to packet.text.takeIf { it.isNotBlank() }?.let(AprsContent::Status)

            is AprsPacket.Message -> StationEvidence(
                callSsid = callsign,
                role = ContactRole.APRS_STATION,
                hardware = identity,
            ) to routeMessage(packet, ownAddress)

            is AprsPacket.Ack -> StationEvidence(
                callSsid = callsign,
                role = ContactRole.APRS_STATION,
                hardware = identity,
            ) to if (isOwn(packet.addressee, ownAddress)) {
                // An ack for our own address becomes Ack content; one for any other addressee is
                // overheard, and a blank addressee yields no content at all.
                AprsContent.Ack(packet.messageId)
            } else {
                overheard(packet.addressee, ActivityPayload.DirectedMessage.Kind.ACK, packet.messageId)
            }

            is AprsPacket.Rej -> StationEvidence(
                callSsid = callsign,
                role = ContactRole.APRS_STATION,
                hardware = identity,
            ) to if (isOwn(packet.addressee, ownAddress)) {
                // Rejects follow the same split as acks between our own address and overheard
                // traffic.
                AprsContent.Rej(packet.messageId)
            } else {
                overheard(packet.addressee, ActivityPayload.DirectedMessage.Kind.REJECT, packet.messageId)
            }

            is AprsPacket.UserDefined -> {
                // A non-null parse result marks the user-defined data as Ramble traffic and
                // credits the sender as a station.
                val frameTraffic = RambleFrame.parse(packet)
                if (frameTraffic != null) {
                    // A Ramble frame carried in APRS user-defined data.
                    StationEvidence(
                        callSsid = callsign,
                        role = ContactRole.APRS_STATION,
                        hardware = identity,
                    ) to AprsContent.Ramble(frameTraffic)
                } else {
                    // Any other user-defined data credits the callsign with no role and no
                    // content.
                    StationEvidence(
                        callSsid = callsign,
                        role = null,
                        hardware = identity,
                    ) to null
                }
            }

            is AprsPacket.Telemetry ->
                StationEvidence(callSsid = callsign, role = null, hardware = identity) to
                    AprsContent.Telemetry(packet)

            is AprsPacket.ObjectReport ->
                StationEvidence(callSsid = callsign, role = null, hardware = identity) to
                    AprsContent.MapObject(packet.name, packet.alive, packet.position, packet.comment)

            is AprsPacket.Item ->
                StationEvidence(callSsid = callsign, role = null, hardware = identity) to
                    AprsContent.MapObject(packet.name, packet.alive, packet.position, packet.comment)

            else -> StationEvidence(callSsid = callsign, role = null, hardware = identity) to null
        }
    }

    /**
     * A frame that carried no APRS data type, surfaced as an
     * [AprsContent.Beacon] with the printable text of its information field.
     * An empty information field yields nothing to show.
     */
    private fun beaconOf(frame: Ax25Frame, packet: AprsPacket): AprsContent.Beacon? {
        // Only an Unknown packet whose reason is exactly this string qualifies; every other
        // packet, including Unknown with a different reason, gives null.
        if (packet !is AprsPacket.Unknown || packet.reason != "no APRS data type") return null
        val text = frame.info.decodeToString().trim().filter { it.code >= 32 }
        if (text.isEmpty()) return null
        // isIdFrame is true only when the destination call is exactly "ID".
        return AprsContent.Beacon(text = text, isIdFrame = frame.destination.call == "ID")
    }

    /**
     * Routes a decoded message by the kind of its uppercased addressee, with null meaning nothing
     * to show. Because the when is used as a value, a new AprsAddresseeKind must be handled here.
     */
    private fun routeMessage(message: AprsPacket.Message, ownAddress: String?): AprsContent? {
        val addressee = message.addressee.uppercase()
        val text = message.text.trim()
        return when (AprsAddressee.classify(addressee)) {
            // A message to another station is overheard with its text packed as messageId|text,
            // e.g. id 12 and text hi give "12|hi".
            AprsAddresseeKind.STATION ->
                if (isOwn(addressee, ownAddress)) {
                    // Empty text sent to our address yields null, and an empty reply ack is turned
                    // into null.
                    text.takeIf { it.isNotEmpty() }?.let {
                        AprsContent.DirectMessage(it, message.messageId, message.replyAck?.takeIf { ack -> ack.isNotEmpty() })
                    }
                } else {
                    // A message addressed to another station is surfaced as overheard.
                    overheard(addressee, ActivityPayload.DirectedMessage.Kind.MESSAGE, "${message.messageId}|$text")
                }
            // General and broadcast-style addressees both drop empty text and text beginning with
            // '?'. They differ only in the first ChannelMessage argument: 0 here, 2 for the kinds
            // below.
            AprsAddresseeKind.GENERAL -> text.takeIf { it.isNotEmpty() && !it.startsWith("?") }
                ?.let { AprsContent.ChannelMessage(0, addressee, it, message.messageId) }
            AprsAddresseeKind.QST,
            AprsAddresseeKind.BULLETIN,
            AprsAddresseeKind.ANNOUNCEMENT,
            AprsAddresseeKind.GROUP_BULLETIN,
            AprsAddresseeKind.WEATHER_SERVICE -> text.takeIf { it.isNotEmpty() && !it.startsWith("?") }
                ?.let { AprsContent.ChannelMessage(2, addressee, it, message.messageId) }
        }
    }

    /**
     * Builds overheard content for an addressee that is not our own, trimmed and uppercased. A
     * blank addressee yields null, so nothing is shown.
     */
    private fun overheard(
        addressee: String,
        kind: ActivityPayload.DirectedMessage.Kind,
        text: String,
    ): AprsContent? {
        val significant = addressee.trim().uppercase()
            .takeIf(String::isNotEmpty) ?: return null
        return AprsContent.Overheard(significant, kind, text)
    }

    /** Whether the decoded content is message traffic rather than a position or report. */
    private fun isMessageTraffic(content: AprsContent?): Boolean =
        content is AprsContent.ChannelMessage ||
            content is AprsContent.DirectMessage ||
            content is AprsContent.Ack ||
            content is AprsContent.Rej ||
            content is AprsContent.Overheard ||
            content is AprsContent.Ramble

    /**
     * Matching ignores case and trims the addressee but not ownAddress, so " n0call " matches
     * "N0CALL". A null ownAddress never matches, which sends every station message, ack and reject
     * to overheard.
     */
    private fun isOwn(addressee: String, ownAddress: String?): Boolean =
        ownAddress != null && addressee.trim().uppercase() == ownAddress.uppercase()
}
