/*
 * Builds a placeholder Contact for a DM thread whose sender has no stored contact. The protocol is
 * resolved first. The hex user id is derived from that protocol, and the label is then built from
 * that hex, so the three steps depend on running in this order.
 */
package chat.ramble.domain.model

/**
 * A DM thread identified by [contactId], with its protocol and hex id when known and the
 * times of its first and last messages.
 */
data class OrphanDmThread(
    val contactId: String,
    val protocol: NodeProtocol?,
    val toHexId: String?,
    val firstMessageMs: Long,
    val lastMessageMs: Long,
)

/**
 * Synthesizes a minimal [Contact] for an orphan DM thread. When the thread has no protocol,
 * ids starting with `mc:synth:` are treated as MeshCore and everything else as Meshtastic.
 */
fun OrphanDmThread.toPlaceholderContact(): Contact {
    val effectiveProtocol = protocol
        ?: if (contactId.startsWith("mc:synth:")) NodeProtocol.MESHCORE else NodeProtocol.MESHTASTIC
    // The label below falls back to the id's tail only when this hex comes back empty, so the hex
    // must be derived first.
    val hex = orphanDmHexUserId(contactId, effectiveProtocol, toHexId)
    return Contact(
        id = contactId,
        hexUserId = hex,
        longName = orphanDmLabel(contactId, hex),
        role = ContactRole.UNKNOWN,
        protocol = effectiveProtocol,
        firstSeenMs = firstMessageMs,
        lastSeenMs = lastMessageMs,
    )
}

/**
 * Derives the `hexUserId` string for an orphan DM placeholder, lowercased:
 * - `mt:` and `mc:synth:` ids → the id with that prefix stripped
 * - other MeshCore ids → the id itself
 * - otherwise → [toHexId] without a leading "!", or "" when there is none
 */
fun orphanDmHexUserId(contactId: String, protocol: NodeProtocol, toHexId: String?): String = when {
    contactId.startsWith("mt:") -> contactId.removePrefix("mt:").lowercase()
    contactId.startsWith("mc:synth:") -> contactId.removePrefix("mc:synth:").lowercase()
    // The prefix checks come before this protocol check, so an `mt:` id is stripped even when the
    // protocol is MESHCORE, while a plain MeshCore id `ABCD` yields `abcd`.
    protocol == NodeProtocol.MESHCORE -> contactId.lowercase()
    else -> (toHexId ?: "").removePrefix("!").lowercase()
}

/**
 * Returns a short display label for the orphan DM. For `aprs:` ids, returns
 * [Contact.unknownSenderLabel]. Otherwise returns `"!"` followed by the hex (or, when the hex
 * is empty, the part of the id after the last ":"), shortened to its last 4 characters when
 * longer than 12.
 */
fun orphanDmLabel(contactId: String, hex: String): String {
    if (contactId.startsWith("aprs:")) return Contact.unknownSenderLabel(contactId)
    // For example, a Meshtastic id `node:42` with a null toHexId gives an empty hex, so the label
    // is "!42"; an id with no ":" is used whole.
    val hexPart = hex.ifEmpty { contactId.substringAfterLast(":") }
    // A 16-character hex `0123456789abcdef` becomes "!cdef", while a hex of exactly 12 characters
    // is kept in full.
    val last4 = if (hexPart.length > 12) hexPart.takeLast(4) else hexPart
    return "!$last4"
}
