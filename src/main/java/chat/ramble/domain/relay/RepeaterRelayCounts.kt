/*
 * Turns inbound path observations into per-repeater sightings, then summarises those sightings.
 * Relay contacts are first indexed: MeshCore contacts by their first four hex characters, APRS
 * contacts by their full uppercased id. Each hop string is resolved through a memoised lookup to a
 * single contact id. A sighting records the hop's distance from the path end. Sightings are then
 * bucketed by UTC day and hop, or reduced to the most common hop.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol

/** Window for repeater / APRS relay-count bubbles, in days. */
const val RELAY_COUNT_WINDOW_DAYS = 30

/** MeshCore repeaters and APRS digipeaters count as relays. */
fun isRelayCountContact(contact: Contact): Boolean = when (contact.protocol) {
    NodeProtocol.MESHCORE -> contact.role == ContactRole.REPEATER
    NodeProtocol.APRS -> contact.role == ContactRole.APRS_DIGIPEATER
    else -> false
}

/**
 * The bucket key is a four-character prefix, so shorter hops and ids can never be placed in a
 * bucket.
 */
private const val MIN_MESHCORE_HOP_HEX = 4

/**
 * Resolves inbound path bytes to repeater contact ids with per-hop hop-to-end
 * (inbound only).
 */
fun buildRepeaterSightings(
    observations: List<PathLinkObservation>,
    contacts: Collection<Contact>,
): Map<String, List<RelaySighting>> {
    val repeaters = contacts.filter { isRelayCountContact(it) }
    // With no relay contacts nothing can resolve, so the observation scan is skipped.
    if (repeaters.isEmpty()) return emptyMap()

    val meshByPrefix = HashMap<String, MutableList<Contact>>()
    val aprsByHex = HashMap<String, MutableList<Contact>>()
    for (c in repeaters) {
        if (c.protocol == NodeProtocol.MESHCORE) {
            val hex = c.hexUserId.lowercase()
            if (hex.length >= MIN_MESHCORE_HOP_HEX) {
                meshByPrefix.getOrPut(hex.take(4)) { mutableListOf() }.add(c)
            }
        } else {
            // APRS lookups need an exact match, ignoring case, on the whole id.
            aprsByHex.getOrPut(c.hexUserId.uppercase()) { mutableListOf() }.add(c)
        }
    }

    // The key includes the protocol flag because the same hop text resolves through different
    // indexes.
    val resolveCache = HashMap<String, String?>()
    fun resolve(hop: String, aprs: Boolean): String? {
        val key = "$aprs:$hop"
        // Checking membership instead of the value lets a cached null answer return without
        // looking it up again.
        if (key in resolveCache) return resolveCache[key]
        val id = if (aprs) {
            val u = hop.uppercase()
            // Duplicate ids give more than one entry, and singleOrNull then leaves the hop
            // unresolved.
            aprsByHex[u]?.singleOrNull()?.id
        } else {
            val lower = hop.lowercase()
            if (lower.length < MIN_MESHCORE_HOP_HEX) {
                null
            } else {
                // put returns the previous value, which is absent here, so this caches null and
                // returns null.
                val bucket = meshByPrefix[lower.take(4)] ?: return resolveCache.put(key, null)
                // Longer hops narrow the bucket. For example, "3b82a1" keeps only ids starting
                // with that text.
                val exact = bucket.filter { it.hexUserId.lowercase().startsWith(lower) }
                exact.singleOrNull()?.id
            }
        }
        resolveCache[key] = id
        return id
    }

    val out = HashMap<String, MutableList<RelaySighting>>()
    for (obs in observations) {
        if (obs.direction != PathDirection.INBOUND) continue
        // The observation's role text chooses between the APRS and MeshCore indexes for all its
        // hops.
        val aprsPath = obs.contactRole?.startsWith("APRS") == true
        val lastIdx = obs.hops.lastIndex
        obs.hops.forEachIndexed { i, hop ->
            val contactId = resolve(hop, aprsPath) ?: return@forEachIndexed
            out.getOrPut(contactId) { mutableListOf() }.add(
                RelaySighting(obs.timestampMs, lastIdx - i),
            )
        }
    }
    return out
}

/** Counts sightings per daily bucket and hop, sorted by bucket then hop. */
fun buildRelayCountBubbles(sightings: List<RelaySighting>): List<RelayCountBubble> {
    val day = 86_400_000L
    val counted = sightings
        .groupingBy { it.timestampMs / day * day to it.hop }
        .eachCount()
    return counted.map { (key, count) ->
        RelayCountBubble(bucketStartMs = key.first, hop = key.second, count = count)
    }.sortedWith(compareBy({ it.bucketStartMs }, { it.hop }))
}

/** Most-frequent hop across the sightings (tie → lower hop). */
fun typicalRelayHops(sightings: List<RelaySighting>): Int? =
    sightings.groupingBy { it.hop }.eachCount()
        .entries.sortedWith(compareBy({ -it.value }, { it.key }))
        .firstOrNull()?.key
