package chat.ramble.util

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol

/**
 * The `@`-mention autocomplete that fires inline inside the chat input.
 *
 * Two concerns live in this object:
 *
 *  1. **Trigger detection** ([activeQuery]): an `@` only counts as a mention
 *     start when it opens a "word" — i.e. the char to its left is whitespace
 *     or it's the first char of the field. An `@` glued to a previous char
 *     (`email@host`, `user@domain`) is *not* a trigger;
 *     it's text the user is typing that happens to contain an at-sign.
 *     Once we do see a word-position `@`, everything from there is the live
 *     query until the user types a space (cleanly exiting mention mode) or
 *     deletes the `@` itself.
 *
 *  2. **Suggestions ([suggestions])**: a ranked list of [Contact]s matching
 *     the current query — prefix matches on `longName`/`shortName` rank
 *     above word-start, substring and fuzzy matches; contacts in the same
 *     tier keep their input order. Empty-query mode returns [recents]
 *     instead of the full contact set.
 *
 * Pure functions, no Android deps. [applySelection] does the
 * autocomplete-substitution to keep the replacement rule in one place.
 */
object MentionAutocomplete {

    /** Cap on the suggestion list. */
    private const val MAX_SUGGESTIONS = 6

    /**
     * If [text] ends in (or contains) a word-start `@` followed by only
     * non-whitespace characters, return that query (possibly empty). Else
     * null. See the class doc for what counts as a word-start.
     */
    fun activeQuery(text: String): String? {
        val atIdx = text.lastIndexOf('@')
        if (atIdx < 0) return null
        val prevIsBoundary = atIdx == 0 || text[atIdx - 1].isWhitespace()
        if (!prevIsBoundary) return null
        val afterTrigger = text.substring(atIdx + 1)
        if (afterTrigger.any { it.isWhitespace() }) return null
        return afterTrigger
    }

    /**
     * Return up to [MAX_SUGGESTIONS] contacts matching [query]. Empty query
     * returns the caller-supplied [recents] that have at least one non-blank
     * rankable name field. Non-empty query ranks: prefix on any name field →
     * word-boundary start → contains → subsequence fuzzy. Contacts of equal
     * tier keep their order in [candidates]; the cap is applied after sort.
     *
     * [nodeProtocol] is the currently-selected mesh node's protocol. For
     * `MESHCORE` we rank on `longName` only; every other protocol (or null)
     * ranks on both `longName` and `shortName`.
     */
    fun suggestions(
        candidates: List<Contact>,
        query: String,
        nodeProtocol: NodeProtocol?,
        recents: List<Contact> = emptyList(),
    ): List<Contact> {
        val q = query.lowercase()
        if (q.isEmpty()) {
            return recents
                .filter { matchTier(it, "", nodeProtocol) != null }
                .take(MAX_SUGGESTIONS)
        }
        return candidates
            .mapNotNull { c ->
                val tier = matchTier(c, q, nodeProtocol) ?: return@mapNotNull null
                c to tier
            }
            .sortedBy { (_, tier) -> tier }
            .take(MAX_SUGGESTIONS)
            .map { (c, _) -> c }
    }

    /**
     * The token the chip inserts when a suggestion is tapped, per protocol:
     *
     *  - `APRS` → `@` followed by the contact's `hexUserId`.
     *  - `MESHCORE` → `@<meshCoreKeyPrefix>` for key-prefix contacts (see
     *    [isKeyPrefixMention]), otherwise `@[Long Name]` (bracketed literal so
     *    long names with spaces survive), falling back to the display name.
     *  - anything else / null → `@shortName`, falling back to the first word
     *    of `longName`, then the display name.
     */
    fun mentionToken(contact: Contact, nodeProtocol: NodeProtocol?): String = when (nodeProtocol) {
        NodeProtocol.APRS -> "@${contact.hexUserId}"
        NodeProtocol.MESHCORE -> if (isKeyPrefixMention(contact, nodeProtocol)) {
            "@${contact.meshCoreKeyPrefix}"
        } else {
            "@[${contact.longName?.takeIf { it.isNotBlank() } ?: contact.displayName}]"
        }
        else -> "@${contact.shortName?.takeIf { it.isNotBlank() }
            ?: contact.longName?.trim()?.substringBefore(' ')?.takeIf { it.isNotBlank() }
            ?: contact.displayName}"
    }

    /**
     * Whether the mention chip token for [contact] should be the key-prefix
     * (`@<meshCoreKeyPrefix>`) rather than the bracketed long-name
     * (`@[Long Name]`).
     *
     * Only applies on `MESHCORE`; companions still use the long-name form,
     * every other contact role uses the key-prefix form.
     */
    fun isKeyPrefixMention(contact: Contact, nodeProtocol: NodeProtocol?): Boolean =
        nodeProtocol == NodeProtocol.MESHCORE &&
            contact.role != ContactRole.COMPANION

    /**
     * The `meshCoreKeyPrefix` (case as-stored) for a key-prefix
     * suggestion, or null when [contact] would not use the key-prefix
     * mention form (see [isKeyPrefixMention]). Display transforms — case,
     * `@` prefix — are the caller's responsibility.
     */
    fun suggestionHex(
        contact: Contact,
        nodeProtocol: NodeProtocol?,
    ): String? = if (isKeyPrefixMention(contact, nodeProtocol)) {
        contact.meshCoreKeyPrefix
    } else {
        null
    }

    /**
     * Replace the trailing `@query` in [text] with the contact's mention
     * token and add a trailing space so the user can keep typing. No-op
     * when [text] isn't in mention mode.
     */
    fun applySelection(
        text: String,
        contact: Contact,
        nodeProtocol: NodeProtocol?,
    ): String {
        if (activeQuery(text) == null) return text
        val atIdx = text.lastIndexOf('@')
        val prefix = text.substring(0, atIdx)
        return "$prefix${mentionToken(contact, nodeProtocol)} "
    }

    /**
     * Match tier for a contact + query, or null when no field matches.
     *
     * Tiers (lower = better):
     *   0 — prefix on any name field (starts-with)
     *   1 — word-boundary start in any field (after whitespace / `.` / `-` / `_`)
     *   2 — substring contains
     *   3 — subsequence in any field (fuzzy)
     *
     * The `longName` field is always searched. `shortName` is searched only
     * when [nodeProtocol] isn't `MESHCORE`. The best tier across fields wins.
     */
    private fun matchTier(
        contact: Contact,
        q: String,
        nodeProtocol: NodeProtocol?,
    ): Int? {
        val fields = buildList {
            contact.longName?.takeIf { it.isNotBlank() }?.let { add(it) }
            if (nodeProtocol != NodeProtocol.MESHCORE) {
                contact.shortName?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
        if (fields.isEmpty()) return null
        val tiers = fields.mapNotNull { fieldTier(it.lowercase(), q) }
        return tiers.minOrNull()
    }

    private fun fieldTier(field: String, q: String): Int? = when {
        field.startsWith(q) -> 0
        wordStartsWith(field, q) -> 1
        field.contains(q) -> 2
        isSubsequence(q, field) -> 3
        else -> null
    }

    private fun wordStartsWith(field: String, q: String): Boolean =
        field.split(' ', '.', '-', '_').any { token -> token.isNotEmpty() && token.startsWith(q) }

    /** True when every char of [q] appears in [field] in order (not necessarily contiguous). */
    private fun isSubsequence(q: String, field: String): Boolean {
        if (q.isEmpty()) return true
        var qi = 0
        for (c in field) {
            if (c == q[qi]) {
                qi++
                if (qi == q.length) return true
            }
        }
        return false
    }
}
