/*
 * Turns traceroute results and inbound message paths into one-line node chains for copying, along
 * with the checks that decide whether a copy action is offered. tracerouteText and messagePathText
 * each build a list of label and SNR pairs: the endpoint and hop labels come from the contact
 * lookups, and the SNR on each pair belongs to the node it is paired with. forwardLeg and
 * backwardLeg then join that list with arrows. snrText and durationText format the numbers that
 * appear in the chains.
 */
package chat.ramble.domain.relay

import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TracerouteStatus
import kotlin.math.roundToLong

/**
 * Can the UI offer a copy action? Only for a received traceroute whose path
 * was not reset.
 */
fun ChatItem.Traceroute.hasCopyableText(): Boolean =
    status == TracerouteStatus.RECEIVED && !isPathReset

/**
 * Renders a traceroute as a node chain with per-hop SNR, for the clipboard.
 *
 * Traces we sent start at the local node and end at the target; unless the
 * trace is a path discovery, a second line shows the returning leg with its
 * arrows pointing back. Traces received from elsewhere run from their origin
 * to the local node. The round-trip time, when known, follows on its own line.
 */
fun tracerouteText(
    traceroute: ChatItem.Traceroute,
    localLabel: String,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    localContactId: String? = null
): String {
    val isMeshCore = nodeProtocol == NodeProtocol.MESHCORE
    // APRS labels carry no "@" prefix, while every other protocol, including a null protocol, gets
    // one.
    val prefix = if (nodeProtocol == NodeProtocol.APRS) "" else "@"
    // The contact's key prefix replaces localLabel only on MeshCore and only when localContactId
    // matches a contact; in every other case the plain localLabel is used.
    val localNode = contacts.firstOrNull { it.id == localContactId }
        ?.takeIf { isMeshCore }?.let { prefix + it.meshCoreKeyPrefix }
        ?: (prefix + localLabel)
    val lines = mutableListOf<String>()
    // A non-null toContactId selects the sent-trace layout, which starts at the local node;
    // otherwise the chain starts at fromContactId and ends at the local node.
    if (traceroute.toContactId != null) {
        val target = tracerouteEndpoint(contacts, isMeshCore, prefix, traceroute.toContactId)
        lines += forwardLeg(
            listOf(localNode to null) +
                traceroute.routeHops.map {
                    tracerouteHop(prefix, nodeProtocol, contacts, restrictToContactIds, it.hexId) to it.snrDb
                } +
                (target to traceroute.targetSnr)
        )
        // The return leg reuses target and localNode, so the second line starts and ends with the
        // same labels as the first line, in reverse order.
        if (!traceroute.isPathDiscovery) lines += backwardLeg(
            listOf(target to null) +
                traceroute.routeBackHops.map {
                    tracerouteHop(prefix, nodeProtocol, contacts, restrictToContactIds, it.hexId) to it.snrDb
                } +
                (localNode to traceroute.rxSnr)
        )
    } else {
        val origin = tracerouteEndpoint(contacts, isMeshCore, prefix, traceroute.fromContactId)
        lines += forwardLeg(
            listOf(origin to null) +
                traceroute.routeHops.map {
                    tracerouteHop(prefix, nodeProtocol, contacts, restrictToContactIds, it.hexId) to it.snrDb
                } +
                (localNode to traceroute.rxSnr)
        )
    }
    // The round-trip time is added as a third line for a sent trace, or as a second line
    // otherwise, and is left out when it is null.
    traceroute.roundTripMs?.let { lines += durationText(it) }
    return lines.joinToString("\n")
}

private fun tracerouteEndpoint(
    contacts: List<Contact>,
    isMeshCore: Boolean,
    prefix: String,
    id: String?
): String {
    // A null id is rendered as the prefix followed by "?", for example "@?".
    if (id == null) return prefix + "?"
    val contact = contacts.firstOrNull { it.id == id }
    // The order of the branches matters: a matching contact wins over the raw id, and MeshCore
    // uses the contact's key prefix rather than its short label.
    val label = when {
        isMeshCore && contact != null -> contact.meshCoreKeyPrefix
        contact != null -> shortContactLabel(contact)
        // With no matching contact, MeshCore keeps the first four characters after the last ':' of
        // the id, uppercased.
        isMeshCore -> id.substringAfterLast(':').take(4).uppercase()
        else -> Contact.unknownRepeaterLabelOrNull(id) ?: "!${id.substringAfterLast(':')}"
    }
    return prefix + label
}

private fun tracerouteHop(
    prefix: String,
    protocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>?,
    hexId: String
): String {
    // Only non-MeshCore hops are looked up against the contacts. An unmatched APRS hop shows its
    // uppercased hex, while other protocols show "!" followed by the lowercased hex.
    val label = when (protocol) {
        NodeProtocol.MESHCORE -> hexId.uppercase()
        NodeProtocol.APRS ->
            contactForHex(hexId, protocol, contacts, restrictToContactIds)?.let { shortContactLabel(it) }
                ?: hexId.uppercase()
        else -> contactForHex(hexId, protocol, contacts, restrictToContactIds)?.let { shortContactLabel(it) }
            ?: "!${hexId.lowercase()}"
    }
    return prefix + label
}

/**
 * Can the UI offer a copy action for an inbound route? Only for received
 * messages with a recorded path, on MeshCore, or on APRS when not heard via MQTT.
 */
fun Message.hasCopyablePath(nodeProtocol: NodeProtocol?): Boolean =
    !isOutgoing && pathNodeIds.isNotEmpty() &&
        (nodeProtocol == NodeProtocol.MESHCORE || nodeProtocol == NodeProtocol.APRS && !viaMqtt)

/**
 * Renders an inbound message's route as a node chain, for the clipboard: the
 * sender, then the recorded path nodes, then us, with our reception SNR on
 * the final arrow.
 */
fun messagePathText(
    message: Message,
    localLabel: String,
    nodeProtocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>? = null,
    localContactId: String? = null
): String {
    val isMeshCore = nodeProtocol == NodeProtocol.MESHCORE
    val prefix = if (nodeProtocol == NodeProtocol.APRS) "" else "@"
    val contact = contacts.firstOrNull { it.id == message.fromContactId }
    val origin = when {
        isMeshCore && contact != null -> contact.meshCoreKeyPrefix
        contact != null -> shortContactLabel(contact)
        isMeshCore -> message.fromContactId.substringAfterLast(':').take(4).uppercase()
        else -> Contact.unknownRepeaterLabelOrNull(message.fromContactId)
            ?: message.fromContactId.substringAfterLast(':')
    }
    val localNode = contacts.firstOrNull { it.id == localContactId }
        ?.takeIf { isMeshCore }?.let { prefix + it.meshCoreKeyPrefix }
        ?: (prefix + localLabel)
    return forwardLeg(
        listOf(prefix + origin to null) +
            message.pathNodeIds.map {
                // Path hops carry no SNR of their own, so every arrow is plain " > " until the
                // last one, which shows message.snr.
                messagePathHop(prefix, nodeProtocol, contacts, restrictToContactIds, it) to null
            } +
            (localNode to message.snr)
    )
}

/** MeshCore hops show their hex; other hops resolve to a contact label when one matches. */
private fun messagePathHop(
    prefix: String,
    protocol: NodeProtocol?,
    contacts: List<Contact>,
    restrictToContactIds: Set<String>?,
    hexId: String
): String {
    val label = when (protocol) {
        NodeProtocol.MESHCORE -> hexId.uppercase()
        else -> contactForHex(hexId, protocol, contacts, restrictToContactIds)?.let { shortContactLabel(it) }
            ?: hexId.uppercase()
    }
    return prefix + label
}

/** Joins nodes first-to-last; each arrow shows the SNR recorded for the node it leads to. */
private fun forwardLeg(nodes: List<Pair<String, Float?>>): String = buildString {
    // Example: L with null, H with 5, T with 7 gives "L (5.0 dB)> H (7.0 dB)> T". The SNR paired
    // with the first node is never printed.
    nodes.forEachIndexed { index, (label, snr) ->
        if (index > 0) {
            append(if (snr == null) " > " else " (${snrText(snr)} dB)> ")
        }
        append(label)
    }
}

/** Joins nodes last-to-first; each arrow shows the SNR recorded for the node on its left. */
private fun backwardLeg(nodes: List<Pair<String, Float?>>): String = buildString {
    // The list arrives in target-to-local order and is printed from local back to target.
    val reversed = nodes.reversed()
    reversed.forEachIndexed { index, (label, _) ->
        if (index > 0) {
            // The arrow takes its SNR from the node to its left. Example: T null, H 5, L 3
            // reverses to "L <(3.0 dB) H <(5.0 dB) T".
            val snr = reversed[index - 1].second
            append(
                if (snr == null) " < " else " <(${snrText(snr)} dB) "
            )
        }
        append(label)
    }
}

/** Up to two decimals: `4.2`, `-0.75`. */
fun snrText(db: Float): String {
    // The value is rounded to hundredths before splitting, so for example 4.204 becomes 420.
    val hundredths = (db * 100).roundToLong()
    val abs = kotlin.math.abs(hundredths)
    val frac = (abs % 100).toInt()
    // A fraction with a trailing zero drops that zero, so 420 gives "2" and 300 gives "0". Other
    // fractions are padded to two digits, so 105 gives "05" and the result is "1.05".
    val fracText = if (frac % 10 == 0) "${frac / 10}" else "$frac".padStart(2, '0')
    // The sign comes from hundredths rather than from the integer part, so -0.75 (which becomes
    // -75 with an integer part of 0) still prints as "-0.75".
    return "${if (hundredths < 0) "-" else ""}${abs / 100}.$fracText"
}

/** Tenth-of-a-second precision below a minute, minutes and seconds above. */
fun durationText(ms: Long): String = if (ms < 60_000) {
    // Adding 50 rounds to the nearest tenth, so 1250 ms becomes 13 tenths and prints as "1.3s". In
    // the minutes branch, 125000 ms prints as "2m 5s".
    val tenths = (ms + 50) / 100
    "${tenths / 10}.${tenths % 10}s"
} else {
    "${ms / 60_000}m ${ms / 1000 % 60}s"
}
