/*
 * Builds and splits string conversation keys of the form nc:<networkId>:<channelId>, and tells
 * them apart from legacy keys, which are any strings without that prefix. networkIdOf and
 * channelIdOf both strip the prefix and split at the first colon of what remains, so they agree on
 * where one part ends.
 */
package chat.ramble.domain.model

/**
 * Helpers for constructing and parsing conversation keys. We pack
 * `(networkId, channelId)` into a single string so that conversations
 * can stay keyed by a simple string.
 *
 * Keys carrying the `nc:` prefix use the networks/channels grammar
 * `nc:<networkId>:<channelId>`; any other key is treated as a legacy key.
 */
object ConversationKeys {
    private const val PREFIX = "nc:"

    /** Construct a `nc:` key from its components. No escaping is applied. */
    fun networkChannelKey(networkId: String, channelId: String): String =
        "$PREFIX$networkId:$channelId"

    /** True if [id] uses the `nc:` networks/channels prefix. */
    fun isConversationKey(id: String): Boolean = id.startsWith(PREFIX)

    /** True if [id] does NOT use the `nc:` prefix (legacy conversation key). */
    fun isLegacyKey(id: String): Boolean = !id.startsWith(PREFIX)

    /**
     * Extract the networkId portion of a `nc:` key. Returns null when
     * [key] is not in the networks grammar, contains no `:` separator,
     * or has an empty networkId.
     */
    fun networkIdOf(key: String): String? {
        if (!isConversationKey(key)) return null
        val rest = key.removePrefix(PREFIX)
        // Only the first colon splits, so for nc:mesh:a:b the networkId is mesh and the channelId
        // keeps a:b.
        val idx = rest.indexOf(':')
        // An idx of 0 means the key starts nc:: with an empty networkId.
        return if (idx <= 0) null else rest.substring(0, idx)
    }

    /**
     * Extract the channelId portion of a `nc:` key. Returns null when
     * [key] is not in the networks grammar, contains no `:` separator,
     * or has an empty channelId.
     */
    fun channelIdOf(key: String): String? {
        if (!isConversationKey(key)) return null
        val rest = key.removePrefix(PREFIX)
        val idx = rest.indexOf(':')
        // A trailing colon, as in nc:mesh:, leaves an empty channelId and so gives null.
        return if (idx < 0 || idx == rest.length - 1) null else rest.substring(idx + 1)
    }
}
