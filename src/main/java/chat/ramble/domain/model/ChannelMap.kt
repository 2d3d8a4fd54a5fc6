/*
 * Builds the marker list for a channel map, the geometry for drawing contacts that share a spot,
 * tick flows, and the sets of relay ids to highlight. channelMapNodes groups heard contacts that
 * have a position by rounded coordinates and gives each one a stack index and size.
 * channelMapStackOffset, the spread radius and the badge helpers turn those into offsets from the
 * marker centre. sameMarkers compares node lists by signature, in order.
 */
package chat.ramble.domain.model

import chat.ramble.domain.relay.RelayConfidence
import chat.ramble.domain.relay.meshCoreContactsMatchingPathByte
import chat.ramble.domain.relay.relayResolution
import chat.ramble.util.currentTimeMs
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Marker size at or above which the stack close control grows from 22 to 32.
 */
const val CHANNEL_MAP_STACK_BADGE_MIN_MARKER = 30.0
/**
 * A position older than this, one day in milliseconds, marks the node stale.
 */
const val CHANNEL_MAP_STALE_MS = 86_400_000L

fun channelMapNodes(
    heardIds: Set<String>,
    contacts: List<Contact>,
    nowMs: Long,
): List<ChannelMapNode> {
    // Only contacts that were heard and have a position get a marker.
    val heard = contacts.filter { it.id in heardIds && it.position != null }
    // Contacts whose coordinates round to the same key share a stack; ids are sorted so each stack
    // index does not depend on contact order.
    val idsBySpot = heard
        .groupBy { spotKey(it.position!!) }
        .mapValues { (_, group) -> group.sortedBy { it.id }.map { it.id } }
    // The result is ordered newest position first, with undated contacts last.
    return heard.map { contact ->
        val group = idsBySpot.getValue(spotKey(contact.position!!))
        // A missing position time counts as stale; with nowMs 100_000_000 and an update at
        // 10_000_000, the gap of 90_000_000 exceeds a day, so the node is stale.
        ChannelMapNode(
            contact = contact,
            isStale = contact.positionUpdatedMs?.let { nowMs - it > CHANNEL_MAP_STALE_MS } ?: true,
            stackIndex = group.indexOf(contact.id),
            stackSize = group.size,
        )
    }.sortedByDescending { it.contact.positionUpdatedMs ?: 0L }
}

fun channelMapStackOffset(
    index: Int,
    size: Int,
    markerSize: Double,
    expanded: Boolean = false,
): Pair<Double, Double> {
    // A lone marker stays centred.
    if (size <= 1) return 0.0 to 0.0
    // Collapsed stacks sit on a small ring of 0.3 marker sizes; markerSize 40 gives radius 12.
    if (!expanded) return onRing(index, size, markerSize * 0.3)

    // Arc spacing between neighbouring markers: one marker plus a gap of 4.
    val chord = markerSize + 4.0
    val closeSize = channelMapStackCloseSize(markerSize)
    // The first ring clears the close control at the centre; markerSize 40 gives 32/2 + 20 + 4 =
    // 40.
    val firstRadius = closeSize / 2 + markerSize / 2 + 4.0
    // One ring is used when the total chord length fits the circumference: at radius 40 that is
    // about 251, so up to 5 markers of chord 44.
    return if (size * chord <= firstRadius * (2 * PI)) {
        onRing(index, size, firstRadius)
    } else {
        // Too many markers for one ring: lay them out along a spiral.
        var radius = firstRadius
        var angle = 0.0
        // Each step advances the angle by the chord over the current radius, keeping arc spacing
        // near constant, then grows the radius by one chord per full turn.
        repeat(index) {
            angle += chord / radius
            radius = chord * angle / (2 * PI) + firstRadius
        }
        // Same orientation as onRing: angle 0 points up (negative y), and angles run clockwise on
        // screen.
        sin(angle) * radius to -radius * cos(angle)
    }
}

private fun onRing(slot: Int, count: Int, radius: Double): Pair<Double, Double> {
    // Slots are evenly spaced, with slot 0 at the top.
    val angle = slot * (2 * PI) / count
    return sin(angle) * radius to -radius * cos(angle)
}

/**
 * Furthest expanded offset plus half a marker and a margin of 10; a size of 0 yields only those
 * two terms.
 */
fun channelMapStackSpreadRadius(size: Int, markerSize: Double): Double =
    ((0 until size).maxOfOrNull { slot ->
        val (x, y) = channelMapStackOffset(slot, size, markerSize, expanded = true)
        hypot(x, y)
    } ?: 0.0) + markerSize / 2 + 10.0

fun channelMapStackCloseSize(markerSize: Double): Double =
    if (markerSize < CHANNEL_MAP_STACK_BADGE_MIN_MARKER) 22.0 else 32.0

/**
 * The badge sits up and to the right of the marker centre, 0.4 marker sizes on each axis.
 */
fun channelMapStackBadgeOffset(markerSize: Double): Pair<Double, Double> =
    markerSize * 0.4 to -markerSize * 0.4

/**
 * Counts above 99 are capped, so 150 shows as ×99+.
 */
fun channelMapStackBadgeLabel(count: Int): String = "×${if (count > 99) "99+" else count.toString()}"

/**
 * Rounds to five decimal places, so 12.3456712 and 12.3456738 both key to 1234567.
 */
private fun spotKey(position: GeoPosition): Pair<Long, Long> =
    round(position.latitude * 100_000).toLong() to round(position.longitude * 100_000).toLong()

/**
 * Order-sensitive: the same nodes in another order compare unequal.
 */
fun sameMarkers(first: List<ChannelMapNode>, second: List<ChannelMapNode>): Boolean =
    first.size == second.size && first.indices.all { first[it].markerSignature == second[it].markerSignature }

/**
 * Emits the current time at once, then once a minute until the collector cancels.
 */
fun minuteTicks(): Flow<Long> = flow {
    while (true) {
        emit(currentTimeMs())
        delay(60_000)
    }
}

/**
 * Same as minuteTicks, at a one-second interval.
 */
fun secondTicks(): Flow<Long> = flow {
    while (true) {
        emit(currentTimeMs())
        delay(1_000)
    }
}

// Only path bytes that match exactly one MeshCore contact count as a repeater.
fun meshCoreRepeaterIds(messages: List<Message>, contacts: List<Contact>): Set<String> {
    // Candidate bytes come from every message's path ids and, for outgoing messages only, from
    // their relay ids.
    val nodeIds = buildSet {
        messages.forEach { message ->
            addAll(message.pathNodeIds)
            if (message.isOutgoing) message.relays.forEach { add(it.hexId) }
        }
    }
    if (nodeIds.isEmpty()) return emptySet()
    val meshCore = contacts.filter { it.protocol == NodeProtocol.MESHCORE }
    if (meshCore.isEmpty()) return emptySet()
    return buildSet {
        // Bytes that match several contacts, or none, are dropped.
        nodeIds.forEach { nodeId ->
            meshCoreContactsMatchingPathByte(nodeId, meshCore).singleOrNull()?.let { add(it.id) }
        }
    }
}

fun meshtasticRelayIds(
    messages: List<Message>,
    activities: List<ActivityRecord>,
    contacts: List<Contact>,
    relayPresence: Map<String, ContactNetworkPresence>,
    fingerprints: Map<String, RelayByteFingerprint>,
): Set<String> {
    val candidates = HashMap<String, Int?>()
    // Keeps the first non-null RSSI per relay id; a later sighting replaces only a null one.
    fun see(relayId: String?, rssi: Int?) {
        if (relayId.isNullOrEmpty() || candidates[relayId] != null) return
        candidates[relayId] = rssi
    }
    messages.forEach { message ->
        if (message.isOutgoing) {
            message.relays.forEach { see(it.hexId, it.rssi) }
        } else {
            see(message.relayNodeId, message.rssi)
        }
    }
    // For incoming records only the first relay's RSSI is used.
    activities.forEach { record ->
        if (!record.isOutgoing) see(record.relayNodeId, record.relays.firstOrNull()?.rssi)
    }
    val meshtastic = contacts.filter { it.protocol == NodeProtocol.MESHTASTIC }
    // There is nothing to resolve without candidates or Meshtastic contacts.
    if (candidates.isEmpty() || meshtastic.isEmpty()) return emptySet()
    return buildSet {
        // The last two hex characters select the fingerprint for the relay's byte.
        candidates.forEach { (nodeId, rssi) ->
            val byteKey = nodeId.takeLast(2).lowercase()
            val resolution = relayResolution(
                hexId = nodeId,
                nodeProtocol = NodeProtocol.MESHTASTIC,
                contacts = meshtastic,
                relayPresence = relayPresence,
                observedRssi = rssi,
                fingerprint = fingerprints[byteKey],
            )
            val contact = resolution.contact
            // Paint only relays resolved with better than low confidence.
            if (contact != null && resolution.confidence != RelayConfidence.LOW) add(contact.id)
        }
    }
}
