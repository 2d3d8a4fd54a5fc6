/*
 * Builds the lines and pulses drawn for recent channel traffic from messages and activity records.
 * channelHeard skips anything older than HEARD_PATH_LIFETIME_MS and resolves senders, relay bytes
 * and trace hops to contact positions. It passes each ordered position list to
 * interpolatePositions, which fills unknown hops and caps extrapolated ones through
 * capGuessedHops. Own messages go through ownRepeats. Meshtastic relay bytes go through
 * confidentRouteRelay, which rejects low-confidence or position-less matches. Pulses are kept only
 * while young, and paths come back sorted by heard time.
 */
package chat.ramble.domain.model

import chat.ramble.domain.relay.RelayConfidence
import chat.ramble.domain.relay.contactForHex
import chat.ramble.domain.relay.meshCoreContactsMatchingPathByte
import chat.ramble.domain.relay.relayResolution
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * meshtasticHop maps this hop id to null, so such a hop is left for interpolation rather than
 * matched to a contact.
 */
private const val UNKNOWN_TRACE_HOP = "ffffffff"

const val HEARD_PATH_HOLD_MS = 10_000L

/** Messages and activity records older than this contribute no heard paths. */
const val HEARD_PATH_LIFETIME_MS = 30_000L

/** Maximum age of an origin pulse. */
const val HEARD_PULSE_ORIGIN_MS = 2_000L

/** Maximum age of a relay pulse. */
const val HEARD_PULSE_RELAY_MS = 1_200L

/** Farthest a guessed (extrapolated) hop may be drawn from its measured neighbour. */
const val MAX_GUESSED_HOP_METERS = 2_000.0

/** Paths and pulses heard on the channel from recent messages and activity records. */
fun channelHeard(
    messages: List<Message>,
    activities: List<ActivityRecord>,
    contacts: List<Contact>,
    self: Contact?,
    relayPresence: Map<String, ContactNetworkPresence>,
    fingerprints: Map<String, RelayByteFingerprint>,
    nowMs: Long,
): ChannelHeard {
    // Example: nowMs 100_000 gives cutoff 70_000. Own messages are not filtered here; ownRepeats
    // checks each repeat's own timestamp against this cutoff.
    val cutoff = nowMs - HEARD_PATH_LIFETIME_MS
    val byId = contacts.associateBy { it.id }
    val selfPosition = self?.position
    val paths = ArrayList<HeardPath>()
    val pulses = ArrayList<HeardPulse>()
    // Emits nothing without an origin position. Origin pulses live up to 2_000 ms and relay pulses
    // up to 1_200 ms. For example, an age of 1_500 ms keeps an origin pulse but drops a relay
    // pulse. A future timestamp gives a negative age and always passes.
    fun transmit(idBase: String, timestamp: Long, origin: GeoPosition?, isDirect: Boolean, isOutgoing: Boolean) {
        origin ?: return
        val age = nowMs - timestamp
        if (age > if (isDirect) HEARD_PULSE_ORIGIN_MS else HEARD_PULSE_RELAY_MS) return
        pulses += HeardPulse(idBase, timestamp, origin.latitude, origin.longitude, isDirect, isOutgoing)
    }
    // A path needs at least two points, which interpolatePositions only returns when two or more
    // positions are known. Otherwise the path is dropped.
    fun add(id: String, timestamp: Long, leg: HeardLeg, positions: List<GeoPosition?>) {
        val points = interpolatePositions(positions).takeIf { it.size >= 2 } ?: return
        paths += HeardPath(id, timestamp, leg, points)
    }
    // Resolves to a position only when exactly one contact matches the path byte. No match or
    // several matches give null, leaving the hop to be guessed.
    fun meshTraceHop(hex: String) =
        meshCoreContactsMatchingPathByte(hex, contacts, relayPresence = relayPresence, excludeContactId = self?.id)
            .singleOrNull()?.position
    fun meshtasticHop(hex: String): GeoPosition? {
        if (hex.lowercase() == UNKNOWN_TRACE_HOP) return null
        return contactForHex(hex, NodeProtocol.MESHTASTIC, contacts, relayPresence = relayPresence, nowMs = nowMs)?.position
    }

    // Own messages: an origin pulse at our position plus a path for each repeat heard.
    // Received messages: a path from the sender through the resolved relay hops to us.
    messages.forEach { message ->
        if (message.isOutgoing) {
            // Chooses the repeat style by the sending contact's protocol, or by self's protocol
            // when that contact is not in the list.
            val meshCore = (byId[message.fromContactId] ?: self)?.protocol == NodeProtocol.MESHCORE
            transmit("m:${message.id}:o", message.timestampMs, selfPosition, true, true)
            ownRepeats(
                message,
                meshCore,
                selfPosition,
                cutoff,
                { id, at, leg, positions ->
                    add(id, at, leg, positions)
                    // The relay pulse sits at the farthest hop of the repeat's path. A null last
                    // position means no pulse.
                    transmit("$id:r", at, positions.lastOrNull(), false, true)
                },
                ::meshTraceHop,
            ) { hex, rssi ->
                confidentRouteRelay(
                    relayHexId = hex,
                    protocol = NodeProtocol.MESHTASTIC,
                    fromContactId = null,
                    rssi = rssi,
                    contacts = contacts,
                    selfId = self?.id,
                    relayPresence = relayPresence,
                    learnedByByte = fingerprints,
                    nowMs = nowMs,
                )
            }
            return@forEach
        }
        // Received messages are checked against the cutoff here. This also suppresses their
        // pulses, which would be far past their age limits anyway.
        if (message.timestampMs < cutoff) return@forEach
        val sender = byId[message.fromContactId]
        transmit("m:${message.id}:o", message.timestampMs, sender?.position, true, false)
        if (sender?.protocol == NodeProtocol.MESHCORE) {
            // Each path byte becomes a hop between sender and self. Unresolved bytes stay null and
            // are interpolated by add.
            val pathHops = message.pathNodeIds.map(::meshTraceHop)
            add("m:${message.id}", message.timestampMs, HeardLeg.INBOUND, listOf(sender?.position) + pathHops + listOf(selfPosition))
            transmit("m:${message.id}:r", message.timestampMs, pathHops.lastOrNull(), false, false)
        } else {
            // Meshtastic reports only one relay byte, so the path runs straight from that relay to
            // self. It is drawn only when the relay is confidently resolved.
            confidentRouteRelay(
                relayHexId = message.relayNodeId,
                protocol = NodeProtocol.MESHTASTIC,
                fromContactId = message.fromContactId,
                rssi = message.rssi,
                contacts = contacts,
                selfId = self?.id,
                relayPresence = relayPresence,
                learnedByByte = fingerprints,
                nowMs = nowMs,
            )?.let {
                add("m:${message.id}", message.timestampMs, HeardLeg.INBOUND, listOf(it.position, selfPosition))
                // When the relay resolves to the sender itself, the origin pulse already marks
                // that spot, so no relay pulse is added.
                if (it.id != sender?.id) transmit("m:${message.id}:r", message.timestampMs, it.position, false, false)
            }
        }
    }

    activities.forEach { activity ->
        if (activity.timestampMs < cutoff) return@forEach
        val sender = activity.fromContactId?.let(byId::get)
        if (activity.packetType == ActivityType.TRACEROUTE) {
            // Activity ids with the MeshCore trace prefix, or a MeshCore sender, use unique
            // path-byte matching. All others use Meshtastic hex lookup.
            val trace: (String) -> GeoPosition? =
                if (activity.id.startsWith("meshcore-trace:") || sender?.protocol == NodeProtocol.MESHCORE) ::meshTraceHop
                else ::meshtasticHop
            val hops = parseRouteHops(activity.routeData).map { trace(it.hexId) }
            val backHops = parseRouteHops(activity.routeBackData).map { trace(it.hexId) }
            // The origin is self for outgoing traces and the named contact for incoming ones.
            transmit("a:${activity.id}:o", activity.timestampMs, if (activity.isOutgoing) selfPosition else sender?.position, true, activity.isOutgoing)
            if (activity.isOutgoing) {
                // The outgoing trace runs self, then route hops, then the traced contact. The
                // return leg is added only when a round-trip time was recorded.
                add("a:${activity.id}:out", activity.timestampMs, HeardLeg.OUTBOUND, listOf(selfPosition) + hops + listOf(sender?.position))
                if (activity.roundTripMs != null) add("a:${activity.id}:back", activity.timestampMs, HeardLeg.BACK, listOf(sender?.position) + backHops + listOf(selfPosition))
            } else {
                add("a:${activity.id}", activity.timestampMs, HeardLeg.INBOUND, listOf(sender?.position) + hops + listOf(selfPosition))
                transmit("a:${activity.id}:r", activity.timestampMs, hops.lastOrNull(), false, false)
            }
        } else {
            transmit("a:${activity.id}:o", activity.timestampMs, if (activity.isOutgoing) selfPosition else sender?.position, true, activity.isOutgoing)
            // Incoming non-trace records get a relay path only for non-MeshCore senders. No RSSI
            // is available to help resolution.
            if (!activity.isOutgoing && sender?.protocol != NodeProtocol.MESHCORE) {
                confidentRouteRelay(
                    relayHexId = activity.relayNodeId,
                    protocol = NodeProtocol.MESHTASTIC,
                    fromContactId = activity.fromContactId,
                    rssi = null,
                    contacts = contacts,
                    selfId = self?.id,
                    relayPresence = relayPresence,
                    learnedByByte = fingerprints,
                    nowMs = nowMs,
                )?.let {
                    add("a:${activity.id}", activity.timestampMs, HeardLeg.INBOUND, listOf(it.position, selfPosition))
                    if (it.id != sender?.id) transmit("a:${activity.id}:r", activity.timestampMs, it.position, false, false)
                }
            }
        }
    }
    // Pulses keep their insertion order; only paths are sorted by heard time.
    return ChannelHeard(paths.sortedBy { it.heardAtMs }, pulses)
}

/** The [HeardPath]s of [channelHeard]. */
fun channelHeardPaths(
    messages: List<Message>,
    activities: List<ActivityRecord>,
    contacts: List<Contact>,
    self: Contact?,
    relayPresence: Map<String, ContactNetworkPresence>,
    fingerprints: Map<String, RelayByteFingerprint>,
    nowMs: Long,
): List<HeardPath> =
    channelHeard(messages, activities, contacts, self, relayPresence, fingerprints, nowMs).paths

/**
 * Turns each heard repeat of an own message into an outbound path from self, reported through add.
 */
private fun ownRepeats(
    m: Message,
    meshcore: Boolean,
    selfPosition: GeoPosition?,
    cutoff: Long,
    add: (String, Long, HeardLeg, List<GeoPosition?>) -> Unit,
    meshCoreTrace: (String) -> GeoPosition?,
    meshTasticHop: (String, Int?) -> Contact?,
) {
    if (m.relays.isEmpty()) return
    m.relays.forEachIndexed { index, relay ->
        val timestamp = relay.timestampMs ?: m.lastRepeatTimestampMs ?: return@forEachIndexed
        if (timestamp < cutoff) return@forEachIndexed
        if (meshcore) {
            // Repeats sharing a timestamp with the next one are drawn as part of that longer path.
            val next = m.relays.getOrNull(index + 1)
            // Compares raw timestamps, so two null timestamps count as equal. Example: relays a@5,
            // b@5, c@9 draw r:id:1 as self→a→b and r:id:2 as self→a→b→c; a alone is not drawn.
            if (next != null && next.timestampMs == relay.timestampMs)
                return@forEachIndexed
            // Treats all repeats up to this one as successive hops, so each path extends the
            // previous one.
            add("r:${m.id}:$index", timestamp, HeardLeg.OUTBOUND, listOf(selfPosition) + m.relays.take(index + 1).map { meshCoreTrace(it.hexId) })
        } else {
            // Each Meshtastic repeat is a single hop straight from self to the resolved relay.
            meshTasticHop(relay.hexId, relay.rssi)?.let {
                add("r:${m.id}:$index", timestamp, HeardLeg.OUTBOUND, listOf(selfPosition, it.position))
            }
        }
    }
}

/**
 * Fills in unknown hops by interpolating between, or extrapolating from, known
 * neighbours. Fewer than two known positions give an empty list.
 */
fun interpolatePositions(positions: List<GeoPosition?>): List<HeardPoint> {
    // Each entry is (index, latitude, longitude) for a known position, in list order.
    val known = positions.mapIndexedNotNull { index, pos -> pos?.let { Triple(index, it.latitude, it.longitude) } }
    if (known.size < 2) return emptyList()
    val interpolated = positions.mapIndexed { index, pos ->
        if (pos != null) return@mapIndexed HeardPoint(pos.latitude, pos.longitude, false)
        val previous = known.lastOrNull { it.first < index }
        val next = known.firstOrNull { it.first > index }
        val interpolated = when {
            previous != null && next != null -> {
                // Linear blend by index. Example: known points at 0 and 3 give index 1 a ratio of
                // 1/3 of the way from the first to the second.
                val ratio = (index - previous.first).toDouble() / (next.first - previous.first)
                previous.second + (next.second - previous.second) * ratio to previous.third + ratio * (next.third - previous.third)
            }
            previous != null -> {
                // Past the last known point, the code continues the step between the last two
                // known points. Example: known points at 1 and 3 place index 4 at p3 + (p3 −
                // p1)/2. The coerceAtLeast(1) guards a zero divisor.
                val before = known.lastOrNull { it.first < previous.first } ?: known.first()
                val prior = (previous.first - before.first).coerceAtLeast(1).toDouble()
                previous.second + (index - previous.first) * (previous.second - before.second) / prior to
                    previous.third + (index - previous.first) * (previous.third - before.third) / prior
            }
            else -> {
                // With no known point before this index, one must follow it, since at least two
                // are known.
                val anchor = next!!
                val following = known.firstOrNull { it.first > anchor.first } ?: known.last()
                val latter = (following.first - anchor.first).coerceAtLeast(1).toDouble()
                anchor.second + (index - anchor.first) * (following.second - anchor.second) / latter to
                    anchor.third + (index - anchor.first) * (following.third - anchor.third) / latter
            }
        }
        HeardPoint(interpolated.first, interpolated.second, true)
    }
    return capGuessedHops(interpolated)
}

/**
 * Guessed hops before the first and after the last measured point are pulled
 * to within [MAX_GUESSED_HOP_METERS] of their neighbour, so extrapolation
 * cannot draw arbitrarily long lines.
 */
private fun capGuessedHops(points: List<HeardPoint>): List<HeardPoint> {
    val out = points.toMutableList()
    // Pulls the point along the anchor-to-point line to exactly the limit. Example: 5_000 m gives
    // a ratio of 0.4, placing it 2_000 m from the anchor.
    fun capToward(anchor: HeardPoint, point: HeardPoint): HeardPoint {
        val meters = approxMeters(anchor, point)
        if (meters <= MAX_GUESSED_HOP_METERS) return point
        val ratio = MAX_GUESSED_HOP_METERS / meters
        return HeardPoint(
            anchor.latitude + (point.latitude - anchor.latitude) * ratio,
            anchor.longitude + (point.longitude - anchor.longitude) * ratio,
            isInterpolated = true,
        )
    }
    // Measured points are never moved: only the guessed points before the first
    // and after the last measured point are capped, each toward its inner neighbour.
    val firstMeasured = out.indexOfFirst { !it.isInterpolated }
    val lastMeasured = out.indexOfLast { !it.isInterpolated }
    if (firstMeasured < 0) return out
    // Walks outward, so each guessed point is capped against its already-capped inner neighbour.
    // Each extra hop adds at most 2_000 m.
    for (index in (firstMeasured - 1) downTo 0) out[index] = capToward(out[index + 1], out[index])
    for (index in (lastMeasured + 1) until out.size) out[index] = capToward(out[index - 1], out[index])
    return out
}

private fun approxMeters(a: HeardPoint, b: HeardPoint): Double {
    // Equirectangular approximation.
    val dy = (b.latitude - a.latitude) * 111_320.0
    val latMid = (a.latitude + b.latitude) / 2 * PI / 180
    val dx = (b.longitude - a.longitude) * 111_320.0 * cos(latMid)
    return sqrt(dx * dx + dy * dy)
}

/**
 * Resolves a relay byte to a contact, returning null when the id is empty, unmatched,
 * low-confidence or without a position.
 */
private fun confidentRouteRelay(
    relayHexId: String?,
    protocol: NodeProtocol,
    fromContactId: String?,
    rssi: Int?,
    contacts: List<Contact>,
    selfId: String?,
    relayPresence: Map<String, ContactNetworkPresence>,
    learnedByByte: Map<String, RelayByteFingerprint>,
    nowMs: Long,
): Contact? {
    if (relayHexId.isNullOrEmpty()) return null
    val result = relayResolution(
        relayHexId, protocol, contacts,
        relayPresence = relayPresence,
        excludeContactId = selfId,
        observedRssi = rssi,
        fingerprint = learnedByByte[relayHexId.takeLast(2).lowercase()],
        nowMs = nowMs,
    )
    val contact = result.contact ?: return null
    return if (result.confidence == RelayConfidence.LOW || contact.position == null) null else contact
}
