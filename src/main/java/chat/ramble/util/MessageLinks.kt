package chat.ramble.util

import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshcore.MeshCoreReactionParser
import java.util.Locale
import kotlin.math.pow

/**
 * A chat message references the packet it belongs to with a `ramble://` URI:
 *
 *     ramble://<mt|mc>/<freqMHz>/<bwKHz>x<sf>/<keyPrefix8Hex>/<packetIdHex8>
 *
 * Encoding:
 *  - protocol: `mt` = Meshtastic, `mc` = MeshCore
 *  - `freqMHz`: frequency in Hz / 1e6 (`869.618`); `-` if unknown
 *  - `bwKHz`: bandwidth in Hz / 1e3; `-` if unknown
 *  - `sf`: spreading factor; `-` if unknown
 *  - `keyPrefix`: the first 4 bytes of the channel PSK, lowercase hex (8 chars)
 *  - `packetIdHex8`: the packet id as 8 characters
 *
 * Meshtastic packet ids are 32-bit, so their 8-hex form round-trips.
 */
object MessageLinks {

    const val SCHEME = "ramble://"

    /** Bytes of the PSK embedded in a link. */
    const val KEY_PREFIX_BYTES = 4

    /** Scale Hz to MHz and Hz to kHz with six/three decimal places (lossless). */
    private fun scaled(value: Long, digits: Int): String {
        // The divisor is 10^digits. Example: for 869618000 Hz with 6 digits, the integer part is
        // 869 and the remainder 618000 trims to "618", giving "869.618". For 62500 Hz with 3
        // digits, the result is "62.5".
        val divisor = 10.0.pow(digits).toLong()
        val frac = (value % divisor).toString().padStart(digits, '0').trimEnd('0')
        return (value / divisor).toString() + if (frac.isEmpty()) "" else ".$frac"
    }

    /** Decode a fixed-point `<int>.<frac>` (frac right-padded to the right scale). */
    private fun unscaled(text: String, digits: Int): Long? {
        // This is the inverse of `scaled`. The fraction is right-padded, so "62.5" with 3 digits
        // becomes "62"+"500" = 62500. A missing dot leaves the fraction empty, so "250" becomes
        // 250000.
        val intPart = text.substringBefore('.')
        val fracPart = text.substringAfter('.', "")
        if (intPart.isEmpty() || !intPart.all(Char::isDigit) || !fracPart.all(Char::isDigit)) return null
        if (fracPart.length > digits) return null // more precision than we encode
        return (intPart + fracPart.padEnd(digits, '0')).toLongOrNull()
    }

    /** The packet id we put in a link, or null if we don't track one. */
    fun packetIdOf(protocol: NodeProtocol, message: Message): String? = when (protocol) {
        // The Meshtastic packet id follows the last ':' of the message id.
        NodeProtocol.MESHTASTIC -> message.id.substringAfterLast(':').toLongOrNull()
            ?.takeIf { it in 0..0xFFFFFFFFL }
            ?.toString(16)?.padStart(8, '0')
        // MeshCore's reaction hash is computed over (text, sender timestamp in seconds).
        NodeProtocol.MESHCORE -> {
            // The node's timestamp is used when present, otherwise the local one. Integer division
            // drops the milliseconds before the value is narrowed to Int.
            val tsSeconds = ((message.nodeTimestampMs ?: message.timestampMs) / 1000L).toInt()
            MeshCoreReactionParser.generateMessageHash(message.body, tsSeconds)
        }
        else -> null
    }

    /**
     * Characters stripped from the end of each token in `find`.
     */
    private val TRAILING = ".,;:!?)]}>\"'"

    /**
     * Build a link for [message] in [channel] on [network]. Null when we lack a
     * PSK or the packet id, or for a protocol we cannot identify.
     */
    fun build(channel: Channel, network: Network, message: Message): String? {
        // An empty PSK counts as absent, so no link is built for it.
        val psk = channel.psk?.takeIf { it.isNotEmpty() } ?: return null
        val packetId = packetIdOf(channel.protocol, message) ?: return null
        // Each byte is masked to 0..255 before hex conversion, so -1 becomes "ff" and not a
        // negative string. Keys shorter than 4 bytes give a shorter prefix.
        val keyPrefix = psk.take(KEY_PREFIX_BYTES)
            .joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
        val proto = protocolCode(channel.protocol) ?: return null
        val f = network.frequency?.takeIf { it > 0 }?.let { scaled(it, 6) } ?: "-"
        val bw = network.bandwidth?.takeIf { it > 0 }?.let { scaled(it.toLong(), 3) } ?: "-"
        val sf = network.spreadFactor?.takeIf { it > 0 }?.toString() ?: "-"
        return "$SCHEME$proto/$f/${bw}x$sf/$keyPrefix/$packetId"
    }

    private fun protocolCode(protocol: NodeProtocol?): String? = when (protocol) {
        NodeProtocol.MESHTASTIC -> "mt"
        NodeProtocol.MESHCORE -> "mc"
        else -> null
    }

    /** True when [channel] is the one a parsed link refers to. */
    fun channelMatches(channel: Channel, ref: MessageLinkRef): Boolean {
        // A protocol mismatch rejects the channel at once. A null protocol in the ref skips this
        // check.
        ref.protocol?.let { if (channel.protocol != it) return false }
        // A case-insensitive name match is enough on its own, without looking at the key.
        if (ref.channelName != null && channel.name.equals(ref.channelName, ignoreCase = true)) return true
        // Fall back to comparing the key prefix with the channel's PSK.
        val prefix = ref.keyPrefix ?: return false
        val key = channel.psk?.takeIf { it.isNotEmpty() } ?: return false
        val myPrefix = key.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
        // The check runs both ways. A 4-byte prefix "0a1b2c3d" matches a longer key beginning with
        // it. A full key hex that is shorter than the prefix also matches when the prefix begins
        // with it.
        return myPrefix.startsWith(prefix) || prefix.startsWith(myPrefix)
    }

    /** True when [network] is the one a parsed link refers to. */
    fun networkMatches(network: Network, ref: MessageLinkRef): Boolean =
        (ref.protocol == null || network.protocol == ref.protocol) &&
            (ref.frequencyHz == null || network.frequency == ref.frequencyHz) &&
            (ref.bandwidthHz == null || network.bandwidth == ref.bandwidthHz) &&
            (ref.spreadFactor == null || network.spreadFactor == ref.spreadFactor)

    /** Find links in a message body and parse the recognizable ones. */
    fun find(body: String): List<MessageLinkRef> {
        // Cheap early exit before the body is split.
        if (!body.contains(SCHEME, ignoreCase = true)) return emptyList()
        // Only whitespace-separated tokens that begin with the scheme count. `distinct` drops
        // repeated links before parsing, and tokens that fail to parse are dropped.
        return WHITESPACE.split(body)
            // Trim trailing punctuation only — a trailing `.` or `)` is
            // sentence structure, not link content.
            .map { it.trimEnd { c -> c in TRAILING } }
            .filter { it.startsWith(SCHEME, ignoreCase = true) }
            .distinct()
            .mapNotNull(::parse)
    }

    /** The body text with link references removed, for display. */
    fun bodyWithoutLinks(body: String, links: List<MessageLinkRef>): String {
        if (links.isEmpty()) return body
        var cleaned = body
        // Removes every occurrence of each ref's `url`, which is the trimmed token from `find`.
        // Line ends are then trimmed and the whole result trimmed, so no blank edges are left.
        for (link in links) cleaned = cleaned.replace(link.url, "")
        return cleaned.lines().joinToString("\n") { it.trimEnd() }.trim()
    }

    /**
     * Parse one link. Returns null unless it is a well-formed `ramble://` URI
     * with a decodable channel name and a protocol we can tell apart from
     * something else.
     */
    fun parse(url: String): MessageLinkRef? {
        if (!url.startsWith(SCHEME, ignoreCase = true)) return null
        val parts = url.substring(SCHEME.length).split('/')
        // Exactly five path segments are required: protocol, frequency, radio, key, packet id.
        if (parts.size != 5) return null
        // Everything but the channel name is case-insensitive. Only the channel
        // name is case-sensitive.
        val (proto, freq, radio, packetId) =
            listOf(parts[0], parts[1], parts[2], parts[4]).map { it.lowercase(Locale.ROOT) }
        // The key segment is percent-decoded. A bad escape or an empty result rejects the link.
        val keyRaw = percentDecode(parts[3])?.takeIf { it.isNotEmpty() } ?: return null
        val protocol = when (proto) {
            "mt" -> NodeProtocol.MESHTASTIC
            "mc" -> NodeProtocol.MESHCORE
            else -> return null
        }
        // `-` marks an unknown radio setting. Present-but-malformed still
        // rejects the link.
        val frequencyHz = if (freq == "-") null else unscaled(freq, 6) ?: return null
        val radioParts = radio.split('x')
        if (radioParts.size != 2) return null
        val (bwStr, sfStr) = radioParts
        // Bandwidth text is kHz with at most 3 decimals, converted to Hz.
        val bandwidthHz = if (bwStr == "-") null else unscaled(bwStr, 3)?.toInt() ?: return null
        val spreadFactor = if (sfStr == "-") null else sfStr.toIntOrNull() ?: return null
        // `keyPrefix` is set only for even-length lowercase hex of at most 8 characters. Otherwise
        // it is null, but the link is still accepted.
        val keyPrefix = keyRaw.lowercase(Locale.ROOT)
            .takeIf { it.length % 2 == 0 && it.length <= 8 && it.all(HEX::contains) }
        // The packet id must be exactly 8 letters or digits, already lowercased.
        if (packetId.length != 8 || !packetId.all(Char::isLetterOrDigit)) return null
        return MessageLinkRef(url, keyPrefix, keyRaw, packetId, protocol, frequencyHz, bandwidthHz, spreadFactor)
    }

    /** Decode `%XX` escapes; works on UTF-8 bytes so non-ASCII names round-trip. */
    private fun percentDecode(text: String): String? {
        // Text without `%` is returned unchanged.
        if (!text.contains('%')) return text
        val out = ArrayList<Byte>()
        val bytes = text.encodeToByteArray()
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i]
            if (b == '%'.code.toByte()) {
                // A `%` needs two following bytes. A truncated escape returns null.
                val hex = bytes.getOrNull(i + 1)?.let { hi ->
                    bytes.getOrNull(i + 2)?.let { lo -> "${hi.toInt().toChar()}${lo.toInt().toChar()}" }
                } ?: return null
                // Non-hex escape digits return null. Valid pairs are collected as raw bytes, so
                // multi-byte UTF-8 sequences are decoded together.
                out.add(hex.toIntOrNull(16)?.toByte() ?: return null)
                i += 3
            } else {
                out.add(b)
                i++
            }
        }
        return out.toByteArray().decodeToString()
    }

    private val WHITESPACE = Regex("\\s+")
    /**
     * Digits allowed in a key prefix, used after lowercasing.
     */
    private val HEX = "0123456789abcdef".toSet()
}
