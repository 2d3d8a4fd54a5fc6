/*
 * Turns relay node ids from received and sent messages into the short labels, subtitles and detail
 * lines shown for a message's path. Most entry points first branch on protocol, with APRS,
 * MeshCore and Meshtastic or unknown handled separately, and then try to map a hex id to a
 * contact. MeshCore ids are matched as key prefixes through meshCoreContactByPathByte. Meshtastic
 * ids are matched as suffix needles, and resolveRelay weighs those candidates using presence,
 * RSSI, byte fingerprints, neighbor hints and position. The resolved contact, or the bare hex when
 * none is found, is then composed with time, RSSI, SNR and hop terms into " · "-joined text.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SelfPosition
import chat.ramble.domain.model.allPathReceptions
import chat.ramble.domain.model.firstRepeatTxAttempts
import chat.ramble.domain.model.samePath
import chat.ramble.protocol.aprs.AprsPath
import chat.ramble.util.currentTimeMs
import chat.ramble.util.formatTimeShort
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Hop starts at or above this value get no numeric badge in outboundHopStartBadge.
 */
internal const val MESHTASTIC_MAX_HOPS = 7

/**
 * Human-readable name for a relay node.
 * MeshCore: resolve by one-byte path hash via [meshCoreContactByPathByte], then [hexId] label.
 * Other protocols: [resolveNodeName].
 */
fun relayLabel(
    hexId: String,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
): String {
    // MeshCore always keeps the uppercase hash in brackets and appends a name only when a contact
    // matches. For example, "a1" gives "[A1] Base" when a contact named Base matches, and "[A1]"
    // when none does. The contact's long name is preferred over its display name.
    if (nodeProtocol == NodeProtocol.MESHCORE) {
        val short = meshCorePathHashLabel(hexId)
        val contact = meshCoreContactByPathByte(
            hexId,
            contacts,
            restrictToContactIds,
            relayPresence,
            excludeContactId,
        )
        return if (contact != null) "[$short] ${contact.longName ?: contact.displayName}" else "[$short]"
    }
    return resolveNodeName(
        hex = hexId,
        nodeProtocol = nodeProtocol,
        contacts = contacts,
        restrictToContactIds = restrictToContactIds,
        relayPresence = relayPresence,
        excludeContactId = excludeContactId,
    )
}

/** Uppercase path hash label for MeshCore. */
fun meshCorePathHashLabel(hexId: String): String =
    hexId.uppercase(Locale.ROOT)

/**
 * Resolve a human-readable name for a node hex ID.
 */
internal fun resolveNodeName(
    hex: String,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
): String {
    // An empty id never reaches contact lookup and reads "Unknown".
    if (hex.isEmpty()) return "Unknown"
    val contact = contactForHex(
        hex,
        nodeProtocol,
        contacts,
        restrictToContactIds,
        relayPresence,
        excludeContactId,
    )
    // A resolved contact takes precedence over any hex form.
    if (contact != null) return contactLabel(contact)

    // With no contact, Meshtastic falls back to its match needle and other protocols fall back to
    // the lowercase hex.
    return if (nodeProtocol == NodeProtocol.MESHTASTIC) {
        meshtasticMatchNeedle(hex.lowercase())
    } else {
        hex.lowercase()
    }
}

/**
 * Short label for a contact: its short name, else the MeshCore key prefix, the APRS id,
 * or the last four hex digits.
 */
fun shortContactLabel(contact: Contact): String =
    contact.shortName?.takeIf { it.isNotEmpty() }
        ?: when (contact.protocol) {
            // An empty short name counts as missing, so it falls through to these id forms. A
            // Meshtastic id such as "a1b2c3d4" gives "c3d4".
            NodeProtocol.MESHCORE -> contact.meshCoreKeyPrefix
            NodeProtocol.APRS -> contact.hexUserId
            else -> contact.hexUserId.takeLast(4)
        }

/**
 * Resolve the local (observing) node: by id when known, else by a unique short-name match,
 * preferring [restrictToContactIds] and then contacts that have a position.
 */
fun resolveLocalContact(
    contacts: List<Contact>,
    localContactId: String?,
    nodeShortName: String,
    restrictToContactIds: Set<String>? = null,
): Contact? {
    // An id that is given but matches no contact does not end the search; it falls through to the
    // short-name match.
    localContactId?.let { id ->
        contacts.firstOrNull { it.id == id }?.let { return it }
    }
    if (nodeShortName.isEmpty()) return null
    val named = contacts.filter { it.shortName == nodeShortName }
    // Scoping to the restricted ids applies only when at least one named match lies inside it;
    // otherwise every same-named contact stays in play.
    val scoped = if (restrictToContactIds != null) {
        named.filter { it.id in restrictToContactIds }
            .takeIf { it.isNotEmpty() } ?: named
    } else {
        named
    }
    // With two same-named candidates, the one that has a position wins. If both or neither have a
    // position, the result is null rather than a guess.
    return scoped.singleOrNull()
        ?: scoped.filter { it.position != null }.singleOrNull()
}

/** Expanded hop label: "[SHORT] Long Name" or just display name. */
fun contactLabel(contact: Contact): String {
    val short = contact.shortName
    // A short name with no long name returns the short name alone; "[$short]" brackets appear only
    // when both are present.
    if (!short.isNullOrEmpty()) {
        val long = contact.longName
        return if (!long.isNullOrEmpty()) "[$short] $long" else short
    }
    return contact.displayName
}

/**
 * Short hop label for subtitle/hops-line style display.
 * APRS and MeshCore: uppercase hex only.
 * Meshtastic and unknown protocol: short name when resolved with enough confidence, otherwise the hex needle.
 */
fun shortHopLabel(
    hexId: String,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
    observedRssi: Int? = null,
    fingerprint: RelayByteFingerprint? = null,
    preferNeighborHexes: Set<String>? = null,
    selfPosition: SelfPosition? = null,
    nowMs: Long = currentTimeMs(),
): String {
    // APRS callsigns and MeshCore path hashes are shown uppercase and never resolved to a contact
    // here.
    if (nodeProtocol == NodeProtocol.APRS) {
        return meshCorePathHashLabel(hexId)
    }
    if (nodeProtocol == NodeProtocol.MESHCORE) {
        return meshCorePathHashLabel(hexId)
    }
    val needle = meshtasticMatchNeedle(hexId.lowercase())
    // Candidates are drawn only from the restricted ids when a scope is given. Unlike
    // resolveLocalContact, this scope has no fallback to all contacts when it comes up empty.
    val pool = if (restrictToContactIds != null) {
        contacts.filter { it.id in restrictToContactIds }
    } else {
        contacts
    }
    val matches = meshtasticSuffixMatches(pool, needle)
    val resolution = resolveRelay(
        matches,
        relayPresence,
        excludeContactId,
        observedRssi,
        fingerprint,
        preferNeighborHexes,
        selfPosition,
        nowMs,
    )
    val contact = resolution.contact
    // LOW confidence is treated like no match, so the label only names a contact when the
    // resolution is at least MEDIUM.
    if (contact == null || resolution.confidence == RelayConfidence.LOW) {
        return needle
    }
    val label = shortContactLabel(contact)
    // A MEDIUM pick with competitors is flagged with their count. For example, a contact "Al" with
    // 2 alternatives reads "Al (?2)"; HIGH confidence never carries the flag.
    return if (resolution.confidence == RelayConfidence.MEDIUM && resolution.alternativeCount > 0) {
        "$label (?${resolution.alternativeCount})"
    } else {
        label
    }
}

/**
 * Receivers heard from the sender, as a hint for [resolveRelay] when the message took one hop.
 */
private fun Message.preferNeighborHexes(
    contacts: List<Contact>,
    neighborGraph: NeighborGraph,
): Set<String>? {
    // The hint only applies to messages that arrived after one hop, where the relay must be a node
    // that hears the sender directly.
    if (hops != 1 || neighborGraph.isEmpty) return null
    val senderHex = contacts
        .firstOrNull { it.id == fromContactId }
        ?.hexUserId
        ?.lowercase()
        ?: return null
    // An empty receiver set becomes null, so resolveRelay gets no hint at all rather than an empty
    // preference.
    return neighborGraph.receiversFrom(senderHex).ifEmpty { null }
}

/**
 * Key into relayByteFingerprints: the last two lowercase hex digits, so "A1B2C3D4" looks up "d4".
 */
private fun relayByteKey(hexId: String): String = hexId.lowercase().takeLast(2)

/**
 * Used when a 0-hop relay cannot be resolved to a contact.
 */
private fun bareRelayHexLabel(hexId: String, nodeProtocol: NodeProtocol?): String =
    if (nodeProtocol == NodeProtocol.MESHCORE) meshCorePathHashLabel(hexId)
    else meshtasticMatchNeedle(hexId.lowercase())

/**
 * Both sides are compared lowercase; callers pass relayHex already lowercased.
 */
private fun relayHexMatches(hexId: String, relayHex: String, nodeProtocol: NodeProtocol?): Boolean {
    val id = hexId.lowercase()
    return if (nodeProtocol == NodeProtocol.MESHCORE) {
        // A MeshCore path hash is a short prefix of a full key, so the match is a prefix test in
        // either direction. For example, id "a1b2c3" and hash "a1" match.
        id.startsWith(relayHex) || relayHex.startsWith(id)
    } else {
        // Meshtastic compares only the trailing needle of the relay id against the end of the node
        // id.
        id.endsWith(meshtasticMatchNeedle(relayHex))
    }
}

// A relay hex that isn't the sender reads plain "direct"; otherwise "direct from <sender>".
private fun directSubtitle(
    sender: Contact?,
    relayHex: String?,
    nodeProtocol: NodeProtocol?,
    suffix: String,
): String {
    // With no known sender, there is nothing to compare the relay against, so plain "direct" is
    // returned.
    if (sender == null) return "direct$suffix"
    // A missing or empty relay hex is taken to mean the sender itself delivered the message.
    val relayIsSender = relayHex.isNullOrEmpty() ||
        relayHexMatches(sender.hexUserId, relayHex.lowercase(), nodeProtocol)
    val head = if (relayIsSender) "direct from ${shortContactLabel(sender)}" else "direct"
    return head + suffix
}

/** Upstream service a message crossed as an **internet hop**, by protocol. */
fun internetServiceName(protocol: NodeProtocol?): String =
    if (protocol == NodeProtocol.APRS) "APRS-IS" else "MQTT"

/**
 * A short line for an internet relay node, naming the service it crossed so the UI reads truthfully
 * rather than claiming MQTT for an APRS message (or vice versa).
 */
fun internetRelayNote(protocol: NodeProtocol?): String =
    if (protocol == NodeProtocol.APRS) {
        "An igate took this message from APRS-IS and sent it on over the radio, where your node heard it."
    } else {
        "Another node took this message from MQTT and sent it on over the radio, where your node heard it from this relay."
    }

/** Note for a message whose every hop was over the internet — none of those hops names a local node. */
fun internetOnlyNote(protocol: NodeProtocol?): String =
    "${internetServiceName(protocol)} — this message reached your node over the internet, not the local radio mesh, so its relay path names no nearby node."

/**
 * Ordered hops for the message detail view: the stored relays, else the path node ids.
 * For an APRS message that an igate relayed over RF, the relay node goes first unless it is
 * already listed.
 */
fun messageDetailRelayHops(message: Message, protocol: NodeProtocol?): List<RelayInfo> {
    // Stored relays win; path node ids are used only when no relay rows exist, and they carry the
    // hex alone.
    val base = message.relays.ifEmpty {
        message.pathNodeIds.map { RelayInfo(hexId = it) }
    }
    // The relay node id is kept only for an APRS message carried over RF after an internet hop.
    val mqttOnly = message.relayNodeId?.takeIf {
        protocol == NodeProtocol.APRS && message.internetRelayedOverRf(protocol)
    }
    if (mqttOnly == null) return base
    // The relay id is compared case-insensitively, so the same node is never listed twice.
    if (base.any { it.hexId.equals(mqttOnly, ignoreCase = true) }) return base
    return listOf(RelayInfo(hexId = mqttOnly)) + base
}

/**
 * MeshCore inbound activity rows for one message: one row per path reception, with the last
 * path node as the heard hex. The first reception takes the message's hop count when its path
 * matches the message path.
 */
fun meshCoreInboundRelayRows(message: Message): List<RelayInfo> {
    // Each row names the last node of that reception's path, which requires every path to be
    // non-empty.
    val receptions = message.allPathReceptions()
    return receptions.mapIndexed { i, reception ->
        val hex = reception.pathNodeIds.last()
        // Only the first reception may take the message's stored hop count, and only when its path
        // is the message path; every other row counts its path length. For example, a 3-node path
        // reports 3.
        val hops = if (i == 0 && samePath(reception.pathNodeIds, message.pathNodeIds)) {
            // When the message has no stored hop count, the path length is used instead.
            message.hops ?: reception.pathNodeIds.size
        } else {
            reception.pathNodeIds.size
        }
        RelayInfo(
            hexId = hex,
            rssi = reception.rssi,
            snr = reception.snr,
            hops = hops,
            timestampMs = reception.timestampMs ?: message.timestampMs,
        )
    }
}

/**
 * Compact relay subtitle for the preceding-relay strip.
 *
 * MeshCore names the last path node. Other protocols name [Message.relayNodeId], with a
 * " (+N)" suffix for further relayers. Internet-only messages name their service.
 */
fun precedingRelaySubtitle(
    message: Message,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    relayByteFingerprints: Map<String, RelayByteFingerprint> = emptyMap(),
    neighborGraph: NeighborGraph = NeighborGraph.EMPTY,
    selfPosition: SelfPosition? = null,
    nowMs: Long = currentTimeMs(),
): String {
    // The protocol falls back to the sender's when the caller gives none.
    val sender = contacts.firstOrNull { it.id == message.fromContactId }
    val protocol = nodeProtocol ?: sender?.protocol
    // Nothing in an internet-only message is a radio node, so name the service instead.
    if (message.internetOnly(protocol)) return "via ${internetServiceName(protocol)}"
    return if (protocol == NodeProtocol.MESHCORE) {
        // An empty trailing path entry is treated the same as no path.
        val hashHex = message.pathNodeIds.lastOrNull()?.takeIf { it.isNotEmpty() }
        when {
            hashHex != null -> {
                // The sender is excluded from the lookup so that a hash shared with the sender
                // does not name the sender as its own relay.
                val contact = meshCoreContactByPathByte(
                    hashHex,
                    contacts,
                    restrictToContactIds,
                    relayPresence,
                    message.fromContactId,
                )
                // Names are tried in order: long name, then display name, then the uppercase hash.
                val name = contact?.longName ?: contact?.displayName ?: hashHex.uppercase()
                "via $name"
            }
            message.hops != null -> {
                // Zero or fewer hops reads as direct; positive hops with no path entry cannot be
                // attributed and read "via unknown".
                if (message.hops <= 0) {
                    directSubtitle(sender, null, protocol, "")
                } else {
                    "via unknown"
                }
            }
            else -> ""
        }
    } else {
        val firstRelay = message.relayNodeId
        val suffix = message.extraRelayerSuffix()
        when {
            // A 0-hop message is direct even when a relay id is present; directSubtitle decides
            // whether that relay was the sender.
            message.hops == 0 -> directSubtitle(sender, firstRelay, protocol, suffix)
            !firstRelay.isNullOrEmpty() -> {
                val relayHex = shortHopLabel(
                    firstRelay,
                    protocol,
                    contacts,
                    restrictToContactIds,
                    relayPresence,
                    message.fromContactId,
                    observedRssi = message.rssi,
                    fingerprint = relayByteFingerprints[firstRelay.lowercase().takeLast(2)],
                    preferNeighborHexes = message.preferNeighborHexes(contacts, neighborGraph),
                    selfPosition = selfPosition,
                    nowMs = nowMs,
                )
                "via $relayHex$suffix"
            }
            (message.hops ?: 0) > 0 -> "via unknown$suffix"
            else -> directSubtitle(sender, null, protocol, suffix)
        }
    }
}

/**
 * Resolves the contact behind a relay hop: APRS by callsign, a 0-hop hop against the sender,
 * otherwise via [relayResolution].
 */
fun messageRelayResolution(
    relay: RelayInfo,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    senderContactId: String? = null,
    fingerprint: RelayByteFingerprint? = null,
    selfPosition: SelfPosition? = null,
    nowMs: Long = currentTimeMs(),
): RelayResolution {
    // APRS relays are matched exactly by callsign id, so the result is either HIGH or LOW and
    // never has alternatives.
    if (nodeProtocol == NodeProtocol.APRS) {
        val contact = relay.hexId.takeIf { it.isNotEmpty() }
            ?.uppercase()
            ?.let { Contact.aprsId(it) }
            ?.let { id -> contacts.firstOrNull { it.id == id } }
        return RelayResolution(
            contact,
            if (contact != null) RelayConfidence.HIGH else RelayConfidence.LOW,
            0,
        )
    }
    // A 0-hop relay can only be the sender. When its hex does not match the sender, the result is
    // LOW with no contact, and no wider search is made.
    if (relay.hops == 0 && senderContactId != null && relay.hexId.isNotEmpty()) {
        val sender = contacts.firstOrNull { it.id == senderContactId }
        if (sender != null && relayHexMatches(sender.hexUserId, relay.hexId.lowercase(), nodeProtocol)) {
            return RelayResolution(sender, RelayConfidence.HIGH, 0)
        }
        return RelayResolution(null, RelayConfidence.LOW, 0)
    }
    // The remaining cases go to relayResolution, which is passed the relay's own RSSI as the
    // observed signal.
    return relayResolution(
        relay.hexId,
        nodeProtocol,
        contacts,
        restrictToContactIds,
        relayPresence,
        senderContactId,
        relay.rssi,
        fingerprint,
        selfPosition = selfPosition,
        nowMs = nowMs,
    )
}

/** True when this relay row is the sender hopping directly to the observer (0-hop slot). */
fun relayIsDirectFromSender(relay: RelayInfo): Boolean = relay.hops == 0

private fun Message.extraRelayerSuffix(): String = extraRelayerSuffix(relays, relayNodeId)

/**
 * Counts relays beyond the primary one. For example, three relays where one matches the primary
 * give " (+2)", and three with no match give " (+3)".
 */
private fun extraRelayerSuffix(relays: List<RelayInfo>, primary: String?): String {
    if (relays.isEmpty()) return ""
    val primaryHex = primary?.lowercase()
    val matchesPrimary = primaryHex != null && relays.any { it.hexId.lowercase() == primaryHex }
    val extra = relays.size - if (matchesPrimary) 1 else 0
    return if (extra > 0) " (+$extra)" else ""
}

/** Hop-depth for list/detail: "direct" / "1 hop" / "N hops" / "N/M hops". */
private fun hopsLabel(hops: Int, hopStart: Int?): String =
    when {
        // A known positive hop start always gives the ratio form, even at zero hops. For example,
        // hops 0 with start 3 gives "0/3 hops", and hops 2 gives "2/3 hops".
        hopStart != null && hopStart > 0 -> "$hops/$hopStart hops"
        hops == 0 -> "direct"
        else -> "$hops hop${if (hops == 1) "" else "s"}"
    }

/** SNR to one decimal place. */
private fun snrLabel(snr: Float): String {
    // The value is rounded to tenths first, and the sign is then handled apart from the digits.
    // Otherwise -0.5 would give -5 / 10 = 0 and print "0.5", and -2.5 would print "-2.-5". With
    // the sign split off, -0.5 gives "-0.5 dB SNR".
    val tenths = (snr * 10.0).roundToInt()
    val sign = if (tenths < 0) "-" else ""
    val abs = kotlin.math.abs(tenths)
    return "$sign${abs / 10}.${abs % 10} dB SNR"
}

/**
 * Badge for an outgoing message's hop start: the APRS path badge for its code, otherwise the
 * hop-start number when it is below [MESHTASTIC_MAX_HOPS].
 */
fun outboundHopStartBadge(message: Message, nodeProtocol: NodeProtocol? = null): String? {
    // Only outgoing messages with a recorded hop start get a badge.
    if (!message.isOutgoing) return null
    val hopStart = message.hopStart ?: return null
    if (nodeProtocol == NodeProtocol.APRS) {
        // APRS returns the path badge for a known code, or null for an unknown one.
        return AprsPath.fromHopStartCode(hopStart)?.badge
    }
    // For example, a hop start of 3 gives "3", and 7 or more gives no badge.
    return if (hopStart >= MESHTASTIC_MAX_HOPS) null else hopStart.toString()
}

/**
 * Full preceding-relay line: time, [precedingRelaySubtitle], RSSI, SNR and hops, each term
 * present only when the packet carries that value, joined by " · ".
 */
fun precedingRelayDetail(
    message: Message,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    relayByteFingerprints: Map<String, RelayByteFingerprint> = emptyMap(),
    neighborGraph: NeighborGraph = NeighborGraph.EMPTY,
    selfPosition: SelfPosition? = null,
    nowMs: Long = currentTimeMs(),
): String {
    val parts = mutableListOf<String>()

    // The time term is always present; every later term is added only when its value exists. For
    // example: "<time> · via Al (+1) · -97 dBm · 6.5 dB SNR · 1/3 hops".
    parts += formatTimeShort(message.timestampMs)

    val sub = precedingRelaySubtitle(
        message = message,
        nodeProtocol = nodeProtocol,
        contacts = contacts,
        restrictToContactIds = restrictToContactIds,
        relayPresence = relayPresence,
        relayByteFingerprints = relayByteFingerprints,
        neighborGraph = neighborGraph,
        selfPosition = selfPosition,
        nowMs = nowMs,
    )
    // An empty subtitle, such as a MeshCore message with neither path nor hops, is left out rather
    // than joined as a blank term.
    if (sub.isNotEmpty()) parts += sub

    message.rssi?.let { parts += "$it dBm" }
    message.snr?.let { parts += snrLabel(it) }
    message.hops?.let { parts += hopsLabel(it, message.hopStart) }

    return parts.joinToString(" · ")
}

/**
 * Compact one-liner for a relay-activity row:
 *   [time] · [relay name] · [rssi] dBm · [snr] dB SNR · [hops] · [tx'd N×]
 * Each term only appears when the packet actually carries it.
 */
fun relayDetailLine(
    relay: RelayInfo,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    excludeContactId: String? = null,
    hopStart: Int? = null,
    relayByteFingerprints: Map<String, RelayByteFingerprint> = emptyMap(),
    selfPosition: SelfPosition? = null,
    nowMs: Long = currentTimeMs(),
): String {
    val parts = mutableListOf<String>()
    relay.timestampMs?.let { parts += formatTimeShort(it) }
    // The relay name term is always added; an empty hex reads "unknown".
    parts += when {
        relay.hexId.isEmpty() -> "unknown"
        // A 0-hop row with a known sender is checked against the sender itself. If the sender does
        // not match, the bare hex label is shown instead of a suffix-match guess.
        relayIsDirectFromSender(relay) && excludeContactId != null ->
            messageRelayResolution(
                relay = relay,
                nodeProtocol = nodeProtocol,
                contacts = contacts,
                restrictToContactIds = restrictToContactIds,
                relayPresence = relayPresence,
                senderContactId = excludeContactId,
                fingerprint = relayByteFingerprints[relayByteKey(relay.hexId)],
                selfPosition = selfPosition,
                nowMs = nowMs,
            ).contact?.let { shortContactLabel(it) } ?: bareRelayHexLabel(relay.hexId, nodeProtocol)
        else -> shortHopLabel(
            relay.hexId, nodeProtocol, contacts,
            restrictToContactIds = restrictToContactIds,
            relayPresence = relayPresence,
            excludeContactId = excludeContactId,
            observedRssi = relay.rssi,
            fingerprint = relayByteFingerprints[relayByteKey(relay.hexId)],
            selfPosition = selfPosition,
            nowMs = nowMs,
        )
    }
    relay.rssi?.let { parts += "$it dBm" }
    relay.snr?.let { parts += snrLabel(it) }
    relay.hops?.let { parts += hopsLabel(it, hopStart) }
    relay.txAttempts?.let { parts += txAttemptsLabel(it) }
    return parts.joinToString(" · ")
}

fun txAttemptsLabel(attempts: Int): String = "tx'd $attempts×"

/** Transmit attempts taken from the message's relays via [firstRepeatTxAttempts]. */
fun messageTxAttempts(message: Message): Int? = firstRepeatTxAttempts(message.relays)

/** The message's own transmit attempts, else [messageTxAttempts]. */
fun messageTransmissions(message: Message): Int? =
    message.txAttempts ?: messageTxAttempts(message)

/** Subtitle for a repeated message: the first named relay and how many more relays there were. */
fun repeatedRelaySubtitle(
    message: Message,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
): String {
    val relays = message.relays
    // The first relay with a non-empty hex names the repeat. When none has one, only the count is
    // shown; for example, 3 rows read "3 repeats".
    val firstHex = relays.firstOrNull { it.hexId.isNotEmpty() }?.hexId
    if (firstHex == null) {
        return if (relays.size > 1) "${relays.size} repeats" else "Repeated"
    }
    val name = shortHopLabel(
        firstHex,
        nodeProtocol,
        contacts,
        restrictToContactIds = restrictToContactIds,
        relayPresence = relayPresence,
    )
    // The extra count includes relays with empty hex ids. For example, 3 relays give "Repeated by
    // Al (+2)".
    val extra = relays.size - 1
    return if (extra > 0) "Repeated by $name (+$extra)" else "Repeated by $name"
}

/**
 * Relay-activity-sheet subtitle: how the message **arrived here** — not the end-to-end path.
 */
fun activityRelaySubtitle(
    relayNodeId: String?,
    relays: List<RelayInfo> = emptyList(),
    senderContact: Contact?,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    relayPresence: Map<String, ContactNetworkPresence>? = null,
    relayByteFingerprints: Map<String, RelayByteFingerprint> = emptyMap(),
    selfPosition: SelfPosition? = null,
    nowMs: Long = currentTimeMs(),
): String {
    // The sender's id is passed as excludeContactId so that the sender is not offered as its own
    // relay.
    val seedingId = senderContact?.id
    val suffix = extraRelayerSuffix(relays, relayNodeId)
    return when {
        !relayNodeId.isNullOrEmpty() -> {
            val lower = relayNodeId.lowercase()
            // The carrier is the first relay row whose hex matches the reported relay id, and it
            // supplies the RSSI used to resolve the relay.
            val carrier = relays.firstOrNull { r -> relayHexMatches(r.hexId, lower, nodeProtocol) }
            when {
                // A matching relay row heard at 0 hops means the sender delivered it itself.
                carrier?.hops == 0 ->
                    directSubtitle(senderContact, relayNodeId, nodeProtocol, suffix)
                // When the relay id points at the sender and the sender is known to be a direct
                // neighbor, the message reads plain "direct" instead of naming a relay.
                senderContact != null &&
                    when (nodeProtocol) {
                        NodeProtocol.MESHCORE -> senderContact.hexUserId.startsWith(lower)
                        // For Meshtastic, only the relay id's last two hex digits are compared
                        // against the end of the sender's id.
                        NodeProtocol.MESHTASTIC -> senderContact.hexUserId.endsWith(lower.takeLast(2))
                        else -> senderContact.hexUserId == lower
                    } &&
                    senderIsDirectNeighbor(senderContact, relayPresence) ->
                    "direct$suffix"
                else -> {
                    val relayHex = shortHopLabel(
                        relayNodeId,
                        nodeProtocol,
                        contacts,
                        restrictToContactIds,
                        relayPresence,
                        excludeContactId = seedingId,
                        observedRssi = carrier?.rssi,
                        fingerprint = relayByteFingerprints[relayByteKey(relayNodeId)],
                        selfPosition = selfPosition,
                        nowMs = nowMs,
                    )
                    "via $relayHex$suffix"
                }
            }
        }
        // Without a relay id, the first relay row is named and the rest are counted. Unlike
        // extraRelayerSuffix, there is no primary to subtract, so two rows give " (+1)".
        relays.isNotEmpty() -> {
            val repeater = relays.first()
            val extraHops = relays.size - 1
            val forSuffix = if (extraHops > 0) " (+$extraHops)" else ""
            "via ${shortHopLabel(
                repeater.hexId, nodeProtocol, contacts, restrictToContactIds,
                relayPresence,
                seedingId,
                observedRssi = repeater.rssi,
                fingerprint = relayByteFingerprints[relayByteKey(repeater.hexId)],
                selfPosition = selfPosition,
                nowMs = nowMs,
            )}$forSuffix"
        }
        // A Meshtastic message with no relay information at all is shown as coming directly from
        // the sender.
        nodeProtocol == NodeProtocol.MESHTASTIC ->
            directSubtitle(senderContact, null, nodeProtocol, suffix)
        else -> ""
    }
}

/** Whether the sender is a direct neighbor by its ContactNetworkPresence; true when none is known. */
private fun senderIsDirectNeighbor(
    senderContact: Contact,
    relayPresence: Map<String, ContactNetworkPresence>?,
): Boolean {
    // A sender with no presence record is given the benefit of the doubt and counts as a direct
    // neighbor.
    val presence = relayPresence?.get(senderContact.id) ?: return true
    // Any one signal is enough: a direct packet, a confirmed neighbor link, or a sampled median
    // below one hop. A missing median becomes Float.MAX_VALUE, so on its own it never passes.
    return presence.directPacketCount > 0 || presence.neighborConfirmed ||
        (presence.sampledMedianHops() ?: Float.MAX_VALUE) < 1f
}
