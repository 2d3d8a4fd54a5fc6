/*
 * Extracts contact share links from a message body and supports rendering them. find splits the
 * body into tokens, keeps those that look like share links and that ShareLinkParser resolves to an
 * AddContact, and returns them in first-seen order. The caller passes that same list to
 * bodyWithoutLinks for the surrounding text, and checks each link's contact against the local list
 * with known.
 */
package chat.ramble.util

import chat.ramble.domain.model.Contact
import chat.ramble.protocol.ShareLink
import chat.ramble.protocol.ShareLinkParser

/**
 * Finds contact-installer links in message bodies so conversation
 * bubbles can offer a tap-to-add link instead of leaving the raw
 * `meshcore://contact/add?…` blob as unreadable text.
 *
 * Matched per whitespace-delimited token with trailing punctuation
 * (sentence periods, parentheses) trimmed off, rather than a greedy
 * regex, so a link that is the last thing before a closing paren
 * still parses.
 *
 * The fast path (no meshcore:// or meshtastic.org/v/ anywhere in the
 * body) is a single `contains` pair.
 */
object MessageContactLinks {

    /** Characters commonly trailing the URL in running prose; stripped before parsing. */
    private const val TRAILING = ".,;:!?)]}>\"'"
    private val WHITESPACE = Regex("\\s+")

    /** All contact-installer links found in [body], in order, deduped by URL. */
    fun find(body: String): List<MessageContactLink> {
        // Lowercasing once lets the fast path and the token checks match scheme and host in any
        // case, while the original-case token is what gets parsed and kept.
        val lowered = body.lowercase()
        if (!lowered.contains("meshcore://") && !lowered.contains("meshtastic.org/v/")) {
            return emptyList()
        }
        return body.split(WHITESPACE)
            .map { it.trimEnd { c -> c in TRAILING } }
            .filter { it.isNotEmpty() }
            .distinct()
            .mapNotNull { token ->
                val tokenLower = token.lowercase()
                // The meshcore scheme must open the token, but the meshtastic host may sit
                // anywhere in it, so an https prefix still matches.
                if (!tokenLower.startsWith("meshcore://") && !tokenLower.contains("meshtastic.org/v/")) {
                    return@mapNotNull null
                }
                (ShareLinkParser.parse(token) as? ShareLink.AddContact)
                    ?.let { MessageContactLink(token, it.contact) }
            }
    }

    /**
     * [body] with the matched link URLs removed, so the card doesn't
     * repeat what the link target already says.
     */
    fun bodyWithoutLinks(body: String, links: List<MessageContactLink>): String {
        if (links.isEmpty()) return body
        var stripped = body
        // Every occurrence of each URL is removed, then each line loses trailing spaces and the
        // whole text is trimmed, so "Add me: URL" becomes "Add me:".
        for (link in links) stripped = stripped.replace(link.url, "")
        return stripped.lines().joinToString("\n") { it.trimEnd() }.trim()
    }

    /**
     * The contact an "Add contact" link refers to, if it's already in
     * the local contacts list. Matched by id; a link with a provisional
     * id is also matched by protocol + hex identity, since its id may
     * differ from the existing row's.
     *
     * Returns null when the link names a contact we don't have yet —
     * the normal offer-to-add case.
     */
    fun known(contact: Contact, contacts: List<Contact>): Contact? {
        contacts.firstOrNull { it.id == contact.id }?.let { return it }
        if (!Contact.isProvisionalId(contact.id)) return null
        return contacts.firstOrNull {
            it.protocol == contact.protocol && it.hexUserId == contact.hexUserId
        }
    }
}
