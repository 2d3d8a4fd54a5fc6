/*
 * Finds im3: and im4: image tokens in message text, decodes them, and then either removes them or
 * swaps them for a placeholder. find checks for a prefix, scans for tokens and drops duplicates.
 * previewText and bodyWithoutImages rewrite the body using those results. Every caller shares one
 * LRU cache, guarded by a lock, which also stores failed decodes as null.
 */
package chat.ramble.util

import chat.ramble.domain.mcoimg.McoImage
import chat.ramble.domain.mcoimg.McoImageV3
import chat.ramble.domain.mcoimg.McoImageV4

/** Find chat image tokens in a message body, for chat and notification previews. */
object MessageImages {

    /** Rendered in place of image tokens in plain-text previews. */
    const val PLACEHOLDER = "🖼 Image"

    /**
     * All image tokens in [body], deduped, in order of first appearance.
     *
     * The body is prefix-checked first, all callers share one decode cache, and malformed
     * tokens are remembered as negatives.
     */
    fun find(body: String): List<MessageImage> {
        if (!hasPrefix(body)) return emptyList()
        // distinctBy keeps only the first occurrence, so a token that appears twice gives one
        // entry, at its first position.
        return tokens(body).distinctBy { it.text }
    }

    /**
     * [body] with the given image tokens stripped, trailing whitespace removed from each line,
     * and the result trimmed. Leaves the body untouched when there's no image.
     */
    fun bodyWithoutImages(body: String, images: List<MessageImage>): String {
        if (images.isEmpty()) return body
        var stripped = body
        // replace removes every occurrence of a token, so a duplicate needs no second pass.
        for (image in images) stripped = stripped.replace(image.text, "")
        // For example, "hi im3:xx \nok" becomes "hi \nok", which becomes "hi\nok".
        return stripped.lines().joinToString("\n") { it.trimEnd() }.trim()
    }

    /**
     * [body] with each image token replaced by [PLACEHOLDER], for plain-text previews where no
     * images are rendered.
     */
    fun previewText(body: String): String {
        if (!hasPrefix(body)) return body
        var replaced = body
        for (image in find(body)) replaced = replaced.replace(image.text, PLACEHOLDER)
        return replaced
    }

    private fun hasPrefix(body: String): Boolean = body.contains("im3:") || body.contains("im4:")

    // Scans for the earliest im3:/im4: prefix, then extends the token over base91 alphabet characters.
    private fun tokens(body: String): List<MessageImage> {
        val out = mutableListOf<MessageImage>()
        var i = 0
        while (true) {
            val start = listOf(body.indexOf("im3:", i), body.indexOf("im4:", i))
                .filter { it >= 0 }
                .minOrNull() ?: break
            // The index moves past the prefix before any rejection check, so a rejected token
            // never restarts the scan at the same place. The loop ends once no prefix remains
            // after i.
            i = start + 4
            while (i < body.length && McoImageV3.Base91.isAlphabet(body[i])) i++
            if (start > 0 && !body[start - 1].isWhitespace()) continue
            // Tokens longer than 16,384 characters are skipped without being decoded.
            if (i - start > MAX_TOKEN_LENGTH) continue
            var text = body.substring(start, i)
            if (decode(text) == null) {
                // Trailing punctuation may belong to the surrounding sentence: strip it and retry.
                val trimmed = text.trimEnd { it in TRAILING }
                // For example, "im3:abc." fails to decode but "im3:abc" succeeds, so the trimmed
                // text is kept. If both fail, the token is dropped.
                text = if (trimmed != text && decode(trimmed) != null) trimmed else continue
            }
            // This second decode is normally answered from the cache entry written moments before.
            out.add(MessageImage(text, decode(text)!!))
        }
        return out
    }

    // Characters stripped from the end of a token that fails to decode.
    private const val TRAILING = ".,;:!?)]}>\"'"

    private const val MAX_TOKEN_LENGTH = 16_384

    // LRU-bounded by count and pixels.
    private const val CACHE_SIZE = 64
    private const val CACHE_MAX_PIXELS = 1024 * 1024
    /**
     * Guards both cache and cachedPixels, which must stay consistent with each other.
     */
    private val lock = Lock()
    private val cache = LinkedHashMap<String, McoImage?>()
    private var cachedPixels = 0

    private fun decode(text: String): McoImage? {
        lock.lock()
        try {
            if (cache.containsKey(text)) {
                // LRU touch: re-insert moves the key to the MRU end.
                val image = cache.remove(text)
                cache[text] = image
                return image
            }
        } finally {
            lock.unlock()
        }
        // Decoding runs outside the lock.
        val image = try {
            if (text.startsWith("im4:")) McoImageV4.decodeText(text) else McoImageV3.decodeText(text)
        } catch (e: Exception) {
            // Any decoding exception is cached as null, so the same bad token is not decoded
            // again.
            null
        }
        lock.lock()
        try {
            cache.remove(text)?.let { cachedPixels -= it.weight }
            cache[text] = image
            cachedPixels += image?.weight ?: 0
            // Evicts from the least recently used end until there are at most 64 entries and the
            // pixel total is at most 1,048,576. The size > 1 check keeps the newest entry even if
            // it alone exceeds the pixel limit.
            while (cache.size > 1 && (cache.size > CACHE_SIZE || cachedPixels > CACHE_MAX_PIXELS)) {
                val oldest = cache.keys.first()
                cache.remove(oldest)?.let { cachedPixels -= it.weight }
            }
            return image
        } finally {
            lock.unlock()
        }
    }
}
