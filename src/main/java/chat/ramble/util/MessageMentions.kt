/*
 * Scans a chat message body for @-mentions and #channel references, and the mention syntax depends
 * on the node protocol. parse picks one of three per-protocol scanners, then runs
 * collectChannelRefs over that scanner's display text. Each scanner walks the string by index and
 * stores tokens in a LinkedHashMap, so the first occurrence wins and order of appearance is kept.
 * Only the MeshCore scanner rewrites the text; the APRS and Meshtastic scanners return the body
 * unchanged. Hex-prefix mentions carry a target string built by prefixMentionTarget, and
 * prefixFromTarget reads it back.
 */
package chat.ramble.util

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.relay.meshCoreCompanionForPrefix
import chat.ramble.domain.relay.meshCorePrefixToken
import chat.ramble.domain.relay.parseMessageTrace

object MessageMentions {

    private const val PREFIX_TARGET = "mc:prefix:"
    private val PREFIX_LENGTHS = setOf(4, 6, 8)

    /**
     * The hex is lowercased, so "A1B2" gives "mc:prefix:a1b2".
     */
    fun prefixMentionTarget(hex: String): String = "$PREFIX_TARGET${hex.lowercase()}"

    /**
     * Returns null for any string without the marker, so an ordinary contact id yields null here.
     */
    fun prefixFromTarget(target: String): String? =
        target.takeIf { it.startsWith(PREFIX_TARGET) }?.removePrefix(PREFIX_TARGET)

    /**
     * Used to reject an @ or # glued to a preceding word, as in "a@b" or "x#y".
     */
    private fun isNameChar(c: Char): Boolean =
        c.isLetterOrDigit() || c == '.' || c == '/' || c == '-' || c == '_'

    private fun wordContinuesAt(text: String, j: Int): Boolean =
        j < text.length && (
            text[j].isLetterOrDigit() ||
                text[j] == '_' ||
                ((text[j] == '.' || text[j] == '/') &&
                    j + 1 < text.length &&
                    text[j + 1].isLetterOrDigit())
            )

    // A channel token is bounded when it is not glued to a preceding name char or `#`
    // and the following text does not continue the word.
    fun isChannelTokenBoundary(before: String, after: String): Boolean {
        val prev = before.lastOrNull()
        if (prev != null && (isNameChar(prev) || prev == '#')) return false
        // An empty after string counts as bounded.
        return !wordContinuesAt(after, 0)
    }

    fun parse(
        body: String,
        contacts: List<Contact>,
        nodeProtocol: NodeProtocol?,
        channelTokens: Map<String, String?> = emptyMap(),
    ): Parsed {
        // A null protocol takes the else branch, so it is parsed with Meshtastic rules.
        val parsed = when (nodeProtocol) {
            NodeProtocol.MESHCORE ->
                parseMeshCore(body, contacts, traceOrigin(body, contacts))
            NodeProtocol.APRS -> parseAprs(body, contacts)
            else -> parseMeshtastic(body, contacts)
        }
        // Channels are scanned in the display text, so for MeshCore they are found after the
        // mentions have been rewritten.
        val channels = collectChannelRefs(
            parsed.displayText,
            channelTokens,
            allowUnresolved = nodeProtocol != null,
        )
        // Without channels the default empty list from the scanner is returned as is.
        return if (channels.isNotEmpty()) parsed.copy(channels = channels) else parsed
    }

    private fun collectChannelRefs(
        text: String,
        channelTokens: Map<String, String?>,
        allowUnresolved: Boolean,
    ): List<ChannelRef> {
        if ('#' !in text) return emptyList()
        val seen = LinkedHashMap<String, ChannelRef>()
        var i = 0
        while (i < text.length) {
            // The # must open the text or follow a char that is neither a name char nor another #,
            // so "##ops" is skipped.
            if (text[i] == '#' && (i == 0 || !isNameChar(text[i - 1]) && text[i - 1] != '#')) {
                var j = i + 1
                val nameStart = j
                // Only lowercase letters count, so "#Ops" has an empty name and is skipped, while
                // "#opsX" stops at X and is rejected by the continuation check.
                while (j < text.length && isChannelNameChar(text[j])) j++
                if (j > nameStart) {
                    val atEnd = !wordContinuesAt(text, j)
                    // Trailing dashes are dropped: "#ops--" becomes "#ops".
                    val clean = text.substring(i, j).trimEnd('-')
                    // The length check rejects a lone "#" left after trimming, for example from
                    // "#--", and clean[1] rejects names that start with a dash.
                    if (atEnd && clean.length > 1 && clean[1] != '-' && clean !in seen) {
                        val cid = channelTokens[clean]
                        // Unknown tokens are kept only when allowed and containing a lowercase letter.
                        if (cid != null || (allowUnresolved && clean.any { it in 'a'..'z' })) {
                            seen[clean] = ChannelRef(clean, cid)
                        }
                    }
                    // The scan jumps past the whole name even when it was rejected, so its tail is
                    // not scanned again.
                    i = j
                    continue
                }
            }
            i++
        }
        return seen.values.toList()
    }

    /**
     * conversationId is null for a token that was kept without being resolved.
     */
    data class ChannelRef(
        val token: String,
        val conversationId: String?,
    )

    /**
     * contactId holds a contact id, a prefix target string, or null when a bracketed MeshCore name
     * matched no contact.
     */
    data class Mention(
        val token: String,
        val contactId: String?,
    )

    data class Parsed(
        val displayText: String,
        val mentions: List<Mention>,
        val channels: List<ChannelRef> = emptyList(),
    )

    // Resolves a leading `@prefix` of a non-hop-list trace to the matching companion contact.
    private fun traceOrigin(
        body: String,
        contacts: List<Contact>,
    ): Pair<String, Contact>? {
        if (body.isEmpty() || body[0] != '@') return null
        val firstToken = body.drop(1).takeWhile { !it.isWhitespace() }
        val prefix = meshCorePrefixToken(firstToken) ?: return null
        val contact = meshCoreCompanionForPrefix(prefix, contacts, null) ?: return null
        /**
         * The body must also parse as a trace that is not a hop list; the prefix is returned
         * exactly as typed so parseMeshCore can match it literally.
         */
        val trace = parseMessageTrace(body) ?: return null
        if (trace.isHopList) return null
        return firstToken to contact
    }

    private fun parseMeshCore(
        body: String,
        contacts: List<Contact>,
        traceOrigin: Pair<String, Contact>?,
    ): Parsed {
        val displayText = StringBuilder(body.length)
        val seen = LinkedHashMap<String, Mention>()
        var i = 0

        // At each index the branches are tried in order (trace origin, bracketed name, bare hex
        // prefix), and otherwise the char is copied.
        while (i < body.length) {
            // The origin is replaced only at the start of the text or of a line. For example,
            // "@a1b2 hi" with contact Bob becomes "@Bob hi", with Bob's id.
            if (traceOrigin != null &&
                body[i] == '@' &&
                (i == 0 || body[i - 1] == '\n')
            ) {
                val (firstToken, contact) = traceOrigin
                val end = i + 1 + firstToken.length
                if (body.startsWith(firstToken, i + 1) && !wordContinuesAt(body, end)) {
                    val token = "@${contact.displayName}"
                    displayText.append(token)
                    if (token !in seen) {
                        seen[token] = Mention(token, contact.id)
                    }
                    i = end
                    continue
                }
            }

            // "@[Alice Smith]" is shown as "@Alice Smith" and is matched case-insensitively
            // against MeshCore long names. An unclosed bracket falls through to the later
            // branches.
            if (body[i] == '@' && i + 1 < body.length && body[i + 1] == '[') {
                val close = body.indexOf(']', startIndex = i + 2)
                if (close != -1) {
                    val name = body.substring(i + 2, close)
                    displayText.append('@').append(name)
                    // "@[]" displays a bare "@" and records no mention.
                    if (name.isNotEmpty()) {
                        val token = "@$name"
                        if (token !in seen) {
                            val contactId = contacts.firstOrNull {
                                it.protocol == NodeProtocol.MESHCORE &&
                                    it.longName?.equals(name, ignoreCase = true) == true
                            }?.id
                            seen[token] = Mention(token, contactId)
                        }
                    }
                    i = close + 1
                    continue
                }
            }

            if (body[i] == '@' && (i == 0 || !isNameChar(body[i - 1]))) {
                val start = i + 1
                var j = start
                while (j < body.length && isHex(body[j])) j++
                val hexLen = j - start
                val hex = body.substring(start, j)
                // The hex run must have an allowed length and must not continue the word.
                // "@a1b2c3d4e5" (length 10) or "@a1b2g" falls through and is copied char by char.
                if (hexLen in PREFIX_LENGTHS && !wordContinuesAt(body, j)) {
                    val token = "@$hex"
                    if (token !in seen) {
                        // The id slot carries the prefix target string rather than a contact id.
                        seen[token] = Mention(token, prefixMentionTarget(hex))
                    }
                    displayText.append(token)
                    i = j
                    continue
                }
            }

            displayText.append(body[i])
            i++
        }

        return Parsed(displayText.toString(), seen.values.toList())
    }

    private fun isHex(c: Char): Boolean =
        c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

    // Mentions are letters, digits and dashes, resolved against APRS contacts only.
    private fun parseAprs(body: String, contacts: List<Contact>): Parsed {
        val seen = LinkedHashMap<String, Mention>()
        var i = 0

        while (i < body.length) {
            if (body[i] == '@' && (i == 0 || !isNameChar(body[i - 1]))) {
                val start = i + 1
                var j = start
                while (j < body.length && (body[j].isLetterOrDigit() || body[j] == '-')) j++
                val name = body.substring(start, j).trimEnd('-')
                if (name.isNotEmpty()) {
                    val token = "@$name"
                    if (token !in seen) {
                        val contactId = contacts.firstOrNull {
                            it.protocol == NodeProtocol.APRS &&
                                it.hexUserId.equals(name, ignoreCase = true)
                        }?.id
                        // Names matching no APRS contact are dropped, unlike unmatched MeshCore
                        // bracket names.
                        if (contactId != null) {
                            seen[token] = Mention(token, contactId)
                        }
                    }
                    // The scan moves past the name even when it was unmatched or a duplicate.
                    i = j
                    continue
                }
            }
            i++
        }

        return Parsed(body, seen.values.toList())
    }

    private fun parseMeshtastic(body: String, contacts: List<Contact>): Parsed {
        val seen = LinkedHashMap<String, Mention>()
        var i = 0

        while (i < body.length) {
            // "@!" followed by hex is a node-id mention that is matched against Meshtastic
            // hexUserId.
            if (body[i] == '@' && (i == 0 || !isNameChar(body[i - 1])) &&
                i + 1 < body.length && body[i + 1] == '!'
            ) {
                val hexStart = i + 2
                var hexEnd = hexStart
                while (hexEnd < body.length && isHex(body[hexEnd])) hexEnd++
                val hexId = body.substring(hexStart, hexEnd)
                // Fewer or more than 8 hex digits fall through to the name branch, which finds no
                // name because '!' is not a name char.
                if (hexId.length == 8 && !wordContinuesAt(body, hexEnd)) {
                    val token = "@!$hexId"
                    if (token !in seen) {
                        contacts.firstOrNull {
                            it.protocol == NodeProtocol.MESHTASTIC &&
                                it.hexUserId.equals(hexId, ignoreCase = true)
                        }?.let { seen[token] = Mention(token, it.id) }
                    }
                    i = hexEnd
                    continue
                }
            }

            if (body[i] == '@' && (i == 0 || !isNameChar(body[i - 1]))) {
                val start = i + 1
                var j = start
                // Name chars include '.' and '/', so "@bob." scans the name "bob." with its dot.
                while (j < body.length && isNameChar(body[j])) j++
                if (j > start) {
                    val name = body.substring(start, j)
                    val token = "@$name"
                    if (token !in seen) {
                        // Matches either the short name or the first word of the trimmed long
                        // name, so long name "Alice Base" matches "@alice".
                        val contactId = contacts.firstOrNull {
                            it.protocol == NodeProtocol.MESHTASTIC &&
                                (
                                    it.shortName?.equals(name, ignoreCase = true) == true ||
                                        it.longName?.trim()?.substringBefore(' ')
                                            ?.equals(name, ignoreCase = true) == true
                                    )
                        }?.id
                        if (contactId != null) {
                            seen[token] = Mention(token, contactId)
                        }
                    }
                    i = j
                    continue
                }
            }
            i++
        }

        return Parsed(body, seen.values.toList())
    }

    // Channel names: lowercase latin letters, digits and dashes.
    private fun isChannelNameChar(c: Char): Boolean =
        c in 'a'..'z' || c in '0'..'9' || c == '-'
}
