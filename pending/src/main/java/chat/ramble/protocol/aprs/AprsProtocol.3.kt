/*
 * Turns each decoded APRS frame into store updates and activity entries for one node. The receive
 * path sets aside the node's own transmissions, only noting when a digipeater has repeated one.
 * Other frames are interpreted, and the code records station evidence, last-seen data and relays,
 * then filters repeated frames before acting on the content kind. The dedup tracker, currentTnc2
 * and messageByFrame are shared across calls. Store writes keyed by network are skipped while
 * networkId is null, but activities are still emitted.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.Waypoint
import kotlin.math.roundToInt

/**
 * Holds receive-side state for one node; networkId is mutable, and while it is null every
 * network-keyed store write is skipped.
 */
class AprsProtocol(
    private var networkId: String?,
    private val nodeId: String,
    private val store: AprsStore,
    private val clock: () -> Long,
) {

    /**
     * Tracks frames and message texts already seen; it is checked for whole-frame repeats and
     * again for overheard directed messages.
     */
    private val dedup = AprsDedup()

    /**
     * Raw packet text that apply appends to an existing message row when the same frame arrives
     * again.
     */
    private var currentTnc2: String? = null

    /**
     * Frame keys (source and info) -> the message row each went to, and when.
     *
     * A repeated frame is not decoded again; within a minute its raw packet is
     * appended to the row it first landed on instead.
     */
    private val messageByFrame = LinkedHashMap<String, Pair<String, Long>>()

    // --- Receive ---

    private suspend fun apply(frame: Ax25Frame, packet: AprsPacket) {
        // The clock is read once, so every store write and activity for this frame shares one
        // timestamp.
        val now = clock()
        val own = stationAddress()
        // Matching is by exact source text, so the frame counts as our own only when it equals the
        // station address text.
        if (own != null && frame.source.text == own.text) {
            // Our own frame heard back: note it once a digipeater has repeated it.
            if (frame.digipeaters.any { it.hBit }) {
                markRepeated(frame, now)
            }
            // Own frames never reach the interpreter, dedup or message storage, whether or not
            // they were repeated.
            return
        }

        val interpretation = AprsInterpreter.interpret(frame, packet, own?.text)
        // The interpreted source can differ from the frame source; when it is our own call, only
        // evidence about other stations is kept and no message is stored.
        if (own != null && interpretation.source == own.text) {
            for (evidence in interpretation.stations) {
                if (evidence.callSsid != own.text) {
                    recordStation(evidence)
                }
            }
            return
        }

        val networkId = this.networkId
        for (evidence in interpretation.stations) {
            recordStation(evidence)
        }
        if (networkId != null) {
            // The last digipeater in the path was heard directly.
            interpretation.heard.via.forEachIndexed { index, call ->
                val hops = if (index == interpretation.heard.via.lastIndex) 0 else null
                // For via = [A, B, C], A and B get an unknown hop count (null) and only C, the
                // last entry, gets 0.
                store.updateLastSeen(Contact.aprsId(call), networkId, nodeId, now, hops)
            }
            interpretation.gateway?.let { gateway ->
                store.updateLastSeen(Contact.aprsId(gateway), networkId, nodeId, now, null)
            }
            interpretation.heard.via.lastOrNull()?.let { relay ->
                store.recordRelayHeard(networkId, nodeId, relay, now)
            }
        }

        // The key joins the source text and the info bytes decoded as text with "|";
        // messageByFrame is indexed by the same key.
        val frameKey = frame.source.text + "|" + frame.info.decodeToString()
        if (networkId != null) {
            // Routes are recorded before the dedup check, so repeated copies heard over other
            // paths still contribute their route.
            recordRoute(interpretation, frame, frameKey, networkId, now)
        }

        if (dedup.isRepeatedFrame(frame.source.text, frame.info, now)) {
            // A repeat with no stored message row is dropped. A row stored 45000 ms earlier gets
            // the raw packet appended, while one stored 60000 ms or more earlier is left
            // untouched.
            val (messageId, storedAt) = messageByFrame[frameKey] ?: return
            if (now - storedAt < 60_000L) {
                store.appendRawPacket(messageId, currentTnc2, now)
            }
            return
        }

        val contactId = Contact.aprsId(interpretation.source)
        if (networkId != null) {
            // Internet-gated packets carry no radio hop count, so hops is null, and the inbound
            // path is saved only for RF arrivals with a nonempty via list.
            val hops = if (interpretation.viaInternet) null else interpretation.heard.hops
            store.updateLastSeen(contactId, networkId, nodeId, now, hops)
            if (interpretation.heard.via.isNotEmpty() && !interpretation.viaInternet) {
                store.updateInboundPath(contactId, networkId, interpretation.heard.via, now)
            }
        }

        // Frames with no recognised content stop here, after last-seen has already been updated.
        val content = interpretation.content ?: return
        when (content) {
            is AprsContent.ChannelMessage -> storeChannelMessage(interpretation, content, now)
            is AprsContent.DirectMessage -> storeDirectMessage(interpretation, content, now)
            is AprsContent.Ack -> settleDm(interpretation.source, content.messageId, true, now, interpretation)
            is AprsContent.Rej -> settleDm(interpretation.source, content.messageId, false, now)
            is AprsContent.Position -> emitPosition(contactId, content.position, now)
            is AprsContent.Weather -> {
                // A weather report may carry a position; when it does, the position is emitted
                // before the weather.
                content.position?.let { position ->
                    emitPosition(contactId, position, now)
                }
                emitWeather(contactId, content.weather, now)
            }
            is AprsContent.Status -> {
                store.updateStatus(contactId, content.text, now)
                emitActivity(
                    contactId,
                    ActivityType.STATUS,
                    now,
                    generalKey(),
                    ActivityPayload.Status(content.text),
                )
            }
            is AprsContent.Ramble -> {
                // Ramble frames are handled only when a network is set; otherwise they are
                // ignored.
                if (networkId != null) {
                    handleRamble(interpretation, content.frame, networkId, now)
                }
            }
            is AprsContent.Telemetry -> {
                val key = generalKey()
                val telemetry = content.telemetry
                // A blank comment becomes null rather than an empty string.
                val comment = telemetry.comment.trim().ifEmpty { null }
                emitActivity(
                    contactId,
                    ActivityType.TELEMETRY,
                    now,
                    key,
                    ActivityPayload.RawTelemetry(telemetry.sequence, telemetry.analog, telemetry.digital, comment),
                )
            }
            is AprsContent.MapObject -> {
                val name = content.name.trim()
                // Without a network the id falls back to "aprs::" plus the name, and the waypoint
                // is reported as activity but not stored.
                val waypointId = networkId?.let { Waypoint.aprsId(it, name) } ?: "aprs::$name"
                val comment = content.comment.trim().ifEmpty { null }
                if (networkId != null) {
                    store.upsertWaypoint(
                        Waypoint(
                            waypointId,
                            networkId,
                            NodeProtocol.APRS,
                            name,
                            comment,
                            content.position.latitude,
                            content.position.longitude,
                            content.position.symbol.toString(),
                            contactId,
                            killed = !content.alive,
                            updatedAt = now,
                        ),
                    )
                }
                // Coordinates become integers in units of 1e-7 degrees, so latitude 48.1234567
                // gives 481234567; the killed flag is the inverse of alive.
                emitActivity(
                    contactId,
                    ActivityType.WAYPOINT,
                    now,
                    generalKey(),
                    ActivityPayload.Waypoint(
                        waypointId,
                        name,
                        (content.position.latitude * 1e7).roundToInt(),
                        (content.position.longitude * 1e7).roundToInt(),
                        comment,
                        content.position.symbol.toString(),
                        !content.alive,
                    ),
                )
            }
            is AprsContent.Beacon -> emitActivity(
                contactId,
                ActivityType.BEACON,
                now,
                generalKey(),
                ActivityPayload.Beacon(content.text, content.isIdFrame),
            )
            is AprsContent.Overheard -> {
                // Overheard messages are deduped by source, addressee and kind plus text, so the
                // same message repeated is reported once.
                if (dedup.isRepeatedMessage(interpretation.source, content.addressee, "${content.kind}|${content.text}", now)) {
                    return
                }
                emitActivity(
                    contactId,
                    ActivityType.DIRECTED_MESSAGE,
                    now,
                    generalKey(),
                    ActivityPayload.DirectedMessage(content.addressee, content.kind),
                )
            }
        }
    }
}
