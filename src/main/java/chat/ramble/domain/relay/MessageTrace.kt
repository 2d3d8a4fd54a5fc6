/*
 * Turns a received message body into a MessageTrace of one or two legs of hop tokens, then builds
 * map polylines from it for a chosen transport. parseMessageTrace accepts either a single hop-list
 * line or up to two leg lines with an optional duration line, and delegates each leg line to
 * parseLeg. buildMessageTraceMap resolves each token to a contact by MeshCore prefix, hex id or
 * display name, then interpolates the missing positions. When both legs survive, it merges their
 * shared endpoints. The two parts share only the MessageTrace value, so parsing must run before
 * mapping.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.interpolatePositions

/** A traced message reconstructed as its ordered relay journey. */
data class MessageTrace(
    val legs: List<MessageTraceLeg>,
    val roundTripMs: Long?,
    val isHopList: Boolean,
)

private val HOP_LIST = Regex("^(\\d+) hops?:((?:\\s+@\\S+)+)$", RegexOption.IGNORE_CASE)
/**
 * Optional minutes of up to four digits followed by "m ", then up to six digits of seconds, an
 * optional single tenths digit, and "s"; for example "2m 5.3s".
 */
private val DURATION = Regex("^(?:(\\d{1,4})m )?(\\d{1,6})(?:\\.(\\d))?s$")
private const val MESHCORE_PREFIX_LETTERS = "0123456789abcdefABCDEF"
/**
 * Parse a received message body into a [MessageTrace]. Returns null when the body has
 * no trace content.
 */
fun parseMessageTrace(body: String): MessageTrace? {
    // Lines are trimmed and blank lines dropped before counting, so three lines allows at most two
    // legs plus a duration.
    val lines = body.lines().map(String::trim).filter(String::isNotEmpty)
    if (lines.isEmpty() || lines.size > 3) return null
    // A body must start with '@' (leg line) or a digit (hop list or duration); anything else is
    // not a trace.
    val first = lines[0].firstOrNull() ?: return null
    if (first != '@' && !first.isDigit()) return null

    // One-line hop list, e.g. "3 hops: @a @b @c".
    if (lines.size == 1) {
        HOP_LIST.matchEntire(lines[0])?.let { match ->
            val nodes = match.groupValues[2].trim().split(Regex("\\s+"))
                .map { MessageTraceNode(token = it.drop(1), snrDb = null) }
            if (nodes.any { it.token.isEmpty() }) return null
            return MessageTrace(legs = listOf(MessageTraceLeg(nodes)), roundTripMs = null, isHopList = true)
        }
    }

    // Leg-block path with an optional trailing duration line. A duration line is only meaningful
    // with leg lines above it.
    var legLines = lines
    var totalMs: Long? = null
    // Only the last line may be a duration; a body that is nothing but a duration is rejected on
    // the next line.
    DURATION.matchEntire(lines.last())?.let { match ->
        if (lines.size == 1) return null
        // The optional groups capture an empty string when absent, which toLongOrNull turns into
        // null and so the default 0.
        val minutes = match.groupValues[1].toLongOrNull() ?: 0
        val seconds = match.groupValues[2].toLongOrNull() ?: return null
        val tenths = match.groupValues[3].toLongOrNull() ?: 0
        // Example "2m 5.3s": 2 * 60000 + 5 * 1000 + 3 * 100 = 125300 ms.
        totalMs = minutes * 60_000 + seconds * 1_000 + tenths * 100
        legLines = lines.dropLast(1)
    }
    if (legLines.size > 2) return null
    // The return inside the inline map leaves parseMessageTrace, so one bad leg line rejects the
    // whole body.
    val legs = legLines.map { parseLeg(it) ?: return null }
    return MessageTrace(legs = legs, roundTripMs = totalMs, isHopList = false)
}

private fun parseLeg(line: String): MessageTraceLeg? {
    // A node token needs at least one character after '@'; the '@' is stripped.
    fun legNodeAt(parts: List<String>, index: Int): String? =
        parts.getOrNull(index)?.takeIf { it.length > 1 && it[0] == '@' }?.drop(1)

    val parts = line.split(Regex("\\s+"))
    var index = 0
    legNodeAt(parts, index)?.also { index++ } ?: return null
    // The first token was already validated on the line above, so the non-null assertion holds.
    val nodeTokens = mutableListOf(legNodeAt(parts, 0)!!)
    val dbs = mutableListOf<Float?>()
    var forward: Boolean? = null
    while (index < parts.size) {
        val direction: Boolean
        val db: Float?
        when {
            parts[index] == ">" -> { direction = true; db = null; index++ }
            parts[index] == "<" -> { direction = false; db = null; index++ }
            parts[index].startsWith("(") && parts.getOrNull(index + 1) == "dB)>" -> {
                direction = true
                db = parts[index].drop(1).toFloatOrNull() ?: return null
                index += 2
            }
            parts[index].startsWith("<(") && parts.getOrNull(index + 1) == "dB)" -> {
                direction = false
                db = parts[index].drop(2).toFloatOrNull() ?: return null
                index += 2
            }
            else -> return null
        }
        // All arrows in a leg must point the same way; mixing ">" and "<" rejects the leg.
        if (forward != null && forward != direction) return null
        forward = direction
        dbs.add(db)
        // Every arrow must be followed by a node token, so dbs always holds one fewer entry than
        // nodeTokens.
        nodeTokens.add(legNodeAt(parts, index)?.also { index++ } ?: return null)
    }
    // A lone node with no arrow is not a leg.
    if (nodeTokens.size < 2) return null
    val nodes = if (forward == true) {
        // Each forward dB belongs to the receiver of its arrow: "@a (5 dB)> @b > @c" gives
        // a(null), b(5), c(null).
        nodeTokens.mapIndexed { i, token -> MessageTraceNode(token, if (i == 0) null else dbs[i - 1]) }
    } else {
        // "<": source ... receiver with dB tokens after the nodes they labeled — normalize to
        // transmitter -> receiver order.
        nodeTokens
            .mapIndexed { i, token -> MessageTraceNode(token, dbs.getOrNull(i)) }
            .reversed()
    }
    return MessageTraceLeg(nodes)
}

/**
 * A valid MeshCore path token: an even-length, 2–8 char hex prefix of a node id. Anything else
 * is treated as a display name. Returns the lowercase token, or null.
 */
fun meshCorePrefixToken(token: String): String? {
    // Only lengths 2, 4, 6 or 8 of hex letters in either case pass; "A1b2" returns "a1b2" and
    // "abc" returns null.
    val valid = token.length in 2..8 &&
        token.length % 2 == 0 &&
        token.all { it in MESHCORE_PREFIX_LETTERS }
    return if (valid) token.lowercase() else null
}

/**
 * The MeshCore companion whose node id starts with [prefix] (exactly 4 chars). Returns null when
 * no companion or more than one matches. When [restrictToContactIds] is non-null, only contacts
 * in that set are considered.
 */
fun meshCoreCompanionForPrefix(
    prefix: String,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>?,
): Contact? {
    val needle = prefix.lowercase()
    // Only the needle is lowercased, so the startsWith test compares it case-sensitively against
    // hexUserId.
    if (needle.length != 4) return null
    return contacts
        .filter {
            it.protocol == NodeProtocol.MESHCORE &&
                it.role == ContactRole.COMPANION &&
                (restrictToContactIds == null || it.id in restrictToContactIds) &&
                it.hexUserId.startsWith(needle)
        }
        .singleOrNull()
}

/**
 * Build the traced polylines for a [MessageTrace], resolving every hop token to a contact +
 * position. [nodeProtocol] is the transport the path tokens are in; any protocol other than
 * MeshCore and APRS resolves like Meshtastic. [contacts] is the candidate pool and
 * [restrictToContactIds], when non-null, limits the contacts hops may resolve to.
 * [relayPresence] and [corpus] are passed to the MeshCore hop resolver.
 */
fun buildMessageTraceMap(
    trace: MessageTrace,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    corpus: MeshCorePathCorpus = MeshCorePathCorpus.EMPTY,
): MessageTraceMap {
    // Contacts outside the restriction are left out of name and anchor matching.
    val candidates = if (restrictToContactIds != null) {
        // The filtered list is used only for name and anchor matching; the hex and MeshCore
        // resolvers get the full list plus the restriction set.
        contacts.filter { it.id in restrictToContactIds }
    } else {
        contacts
    }

    /** One resolved position hop: traced-node label + the resolved contact (null = no match) +
     *  the MeshCore hop resolution (null for other transports and anchored hops). */
    data class Raw(val label: String, val contact: Contact?, val resolution: MeshCoreHopResolution?)

    fun resolveLeg(leg: MessageTraceLeg): List<Raw> {
        val tokens = leg.nodes.map { it.token }
        return when (nodeProtocol) {
            NodeProtocol.MESHCORE -> {
                // Kept aligned with tokens, holding null for display-name tokens.
                val prefixes = tokens.map { meshCorePrefixToken(it) }
                // One path resolution for the whole leg. Only valid prefixes are passed in;
                // display-name tokens resolve by name below.
                val hopResolutions = resolveMeshCoreHops(
                    prefixes.filterNotNull(),
                    contacts,
                    restrictToContactIds,
                    relayPresence,
                    null,
                    corpus,
                )
                // next advances only for prefix tokens, so it walks hopResolutions in the same
                // order as prefixes.filterNotNull(); the indexing needs at least one entry per
                // prefix passed in.
                var next = 0
                tokens.mapIndexed { i, token ->
                    val prefix = prefixes[i]
                    if (prefix == null) {
                        Raw(token, findContactByName(candidates, token, NodeProtocol.MESHCORE), null)
                    } else {
                        val resolution = hopResolutions[next++]
                        // Except in hop lists, the first and last tokens are the endpoints and are
                        // matched directly by prefix among the candidates.
                        val isAnchorExceptHopList = !trace.isHopList && (i == 0 || i == tokens.lastIndex)
                        // An anchor that matches zero or several contacts becomes null, and the
                        // path resolution's best contact is used instead.
                        val anchor = if (isAnchorExceptHopList) {
                            candidates.filter {
                                it.protocol == NodeProtocol.MESHCORE && it.hexUserId.startsWith(prefix)
                            }.singleOrNull()
                        } else {
                            null
                        }
                        val contact = anchor
                            ?: resolution.bestContact
                        // Unresolved prefixes are labelled in upper case; the resolution is
                        // dropped when an anchor supplied the contact.
                        Raw(contact?.let { shortContactLabel(it) } ?: token.uppercase(), contact, if (anchor != null) null else resolution)
                    }
                }
            }
            // APRS tokens go to contactForHex unchanged, with no name fallback.
            NodeProtocol.APRS -> tokens.map { token ->
                Raw(token.uppercase(), contactForHex(token, NodeProtocol.APRS, contacts, restrictToContactIds), null)
            }
            else -> tokens.map { token ->
                val contact = if (token.startsWith("!")) {
                    // A leading "!" marks a hex node id; other tokens are matched by name.
                    contactForHex(token.drop(1), NodeProtocol.MESHTASTIC, contacts, restrictToContactIds)
                } else {
                    findContactByName(candidates, token, NodeProtocol.MESHTASTIC)
                }
                Raw(contact?.let { shortContactLabel(it) } ?: token, contact, null)
            }
        }
    }

    val rawLegs = trace.legs.map(::resolveLeg)
    // totalHops counts every token in every leg, while resolved counts only hops whose contact has
    // a position.
    val totalHops = rawLegs.sumOf { it.size }
    val resolved = rawLegs.sumOf { raw -> raw.count { it.contact?.position != null } }
    // Nothing to trace unless at least two hops resolve to known positions.
    if (resolved < 2) return MessageTraceMap(emptyList(), totalHops, resolved)

    // legIndex stays the original leg index even if leg 0 is dropped, so trace.legs[legIndex] and
    // isReturn still refer to the right leg.
    val mapLegs = rawLegs.mapIndexedNotNull { legIndex, rawHops ->
        val locations = interpolatePositions(rawHops.map { it.contact?.position })
        // interpolatePositions may return fewer locations than hops; zip then truncates the points
        // to the shorter list.
        if (locations.size < 2) return@mapIndexedNotNull null  // a leg needs two positioned hops
        // snrs holds one entry per receiving node, skipping the leg's first transmitter.
        MessageTraceMapLeg(
            points = rawHops.zip(locations) { raw, loc ->
                MessageTraceMapPoint(
                    label = raw.label,
                    latitude = loc.latitude,
                    longitude = loc.longitude,
                    isInterpolated = loc.isInterpolated,
                    contact = raw.contact,
                    hopResolution = raw.resolution,
                )
            },
            snrs = trace.legs[legIndex].nodes.drop(1).map { it.snrDb },
            isReturn = legIndex == 1,
        )
    }

    // With two legs, the ends they share are merged into single averaged points.
    fun mergePoints(a: MessageTraceMapPoint, b: MessageTraceMapPoint): MessageTraceMapPoint =
        a.copy(
            latitude = (a.latitude + b.latitude) / 2,
            longitude = (a.longitude + b.longitude) / 2,
            isInterpolated = a.isInterpolated && b.isInterpolated,
            contact = a.contact ?: b.contact,
        )
    // Merging happens only when both legs survived; each has at least two points, so first and
    // last are distinct.
    val merged = if (mapLegs.size == 2) {
        val leg0 = mapLegs[0].points.toMutableList()
        val leg1 = mapLegs[1].points.toMutableList()
        // Start of the first leg with the end of the second.
        val outerMerge = mergePoints(leg0.first(), leg1.last())
        leg0[0] = outerMerge
        leg1[leg1.lastIndex] = outerMerge
        // End of the first leg with the start of the second.
        val innerMerge = mergePoints(leg0.last(), leg1.first())
        leg0[leg0.lastIndex] = innerMerge
        leg1[0] = innerMerge
        // Both legs get the same merged point objects, so the polylines join exactly.
        listOf(mapLegs[0].copy(points = leg0), mapLegs[1].copy(points = leg1))
    } else {
        mapLegs
    }
    return MessageTraceMap(legs = merged, nodeCount = totalHops, placedCount = resolved)
}

/** Contact by display name: short name, trimmed long name, or the long name's first word
 *  (case-insensitive). A short-name match wins; otherwise only a single match is returned. */
private fun findContactByName(
    contacts: List<Contact>,
    name: String,
    protocol: NodeProtocol,
): Contact? {
    // A contact matches if its short name, its trimmed long name or the first word of that long
    // name equals the token, ignoring case.
    val matches = contacts.filter {
        it.protocol == protocol &&
            (
                it.shortName?.equals(name, ignoreCase = true) == true ||
                    it.longName?.trim()?.equals(name, ignoreCase = true) == true ||
                    it.longName?.trim()?.substringBefore(' ')?.equals(name, ignoreCase = true) == true
                )
    }
    // The first short-name match wins even if several share it; otherwise an ambiguous name
    // resolves to null.
    return matches.firstOrNull { it.shortName?.equals(name, ignoreCase = true) == true }
        ?: matches.singleOrNull()
}
