/*
 * Encodes and decodes chat frames carried in APRS user-defined packets. encode writes a
 * one-character type and '|'-separated fields behind two '{' characters and rejects results over
 * 256 bytes. parse takes the user ID, type and data already split out by AprsPacket.UserDefined
 * and returns null on any malformed required field. Channel messages name their channel by a
 * 3-character ID from channelId, which hashes the normalized channel name.
 */
package chat.ramble.protocol.aprs

import chat.ramble.protocol.meshcore.Sha256

/**
 * Parser/encoder for Ramble frames carried in APRS user-defined packets.
 */
sealed interface RambleFrame {
    data class Extension(
        val messageId: String,
        val replyTo: Ref?,
        val fullText: String?,
    ) : RambleFrame

    /** [channel] is the 3-character ID produced by [channelId]. */
    data class ChannelMessage(
        val channel: String,
        val messageId: String,
        val replyTo: Ref?,
        val text: String,
    ) : RambleFrame

    data class Reaction(val scope: Scope, val target: Ref, val emoji: String) : RambleFrame {
        override fun toString(): String = "Reaction(scope=$scope, target=$target" + ", emoji=" + "$emoji)"
    }

    data class Ref(val source: String, val messageId: String) {
        override fun toString(): String = "$source:$messageId"
    }

    sealed interface Scope {
        data object General : Scope { override fun toString(): String = "General" }
        data class Hashtag(val channel: String) : Scope
        data class Direct(val station: String) : Scope
    }

    companion object {
        const val USER_ID: Char = '{'
        const val TYPE_CHANNEL: Char = 'c'
        const val TYPE_REACTION: Char = 'r'
        const val TYPE_EXTENSION: Char = 'x'

        /** Maximum size of an encoded frame in bytes. */
        const val MAX_INFO_BYTES: Int = 256

        /** Maximum channel message text size in bytes. */
        const val MAX_CHANNEL_TEXT_BYTES: Int = 180

        /**
         * Trims, drops one leading '#', trims again and lowercases, so " #General " and "general"
         * give the same name and the same channel ID.
         */
        fun normalizeName(name: String): String =
            name.trim().removePrefix("#").trim().lowercase()

        /** Maps the first 4 SHA-256 bytes of the channel name to three base-91 printable characters. */
        fun channelId(name: String): String {
            val normalized = normalizeName(name)
            // The hash input is '#' plus the normalized name, so "General" hashes "#general".
            val digest = Sha256.digest("#$normalized".encodeToByteArray())
            // Reads four bytes big-endian into a Long; masking each byte with 0xff keeps the value
            // unsigned, from 0 to 2^32-1.
            val value = digest.take(4)
                .fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }
            var remaining = value % CHANNEL_ID_SPACE
            val chars = CharArray(3)
            // Index 2 gets the least significant base-91 digit, and digits map to '!' through '{'.
            // For example, 182 gives digits 0, 2, 0, which is "!#!".
            for (index in 2 downTo 0) {
                val digit = (remaining % 91).toInt()
                remaining /= 91
                chars[index] = '!' + digit
            }
            return chars.concatToString()
        }

        fun encode(frame: RambleFrame): ByteArray {
            // The channel ID is followed directly by the message ID with no separator, so parse
            // depends on the ID being exactly three characters. Refs are written as SOURCE:ID by
            // Ref.toString, and a null replyTo leaves its field empty.
            val text = when (frame) {
                is ChannelMessage -> {
                    require(frame.channel.length == 3) { "Bad channel ID" }
                    require(MESSAGE_ID.matches(frame.messageId)) { "Bad message ID" }
                    "$TYPE_CHANNEL${frame.channel}${frame.messageId}|${frame.replyTo ?: ""}|${frame.text}"
                }
                is Reaction -> "$TYPE_REACTION${scopeText(frame.scope)}|${frame.target}|${frame.emoji}"
                is Extension -> {
                    require(MESSAGE_ID.matches(frame.messageId)) { "Bad message ID" }
                    "$TYPE_EXTENSION${frame.messageId}|${frame.replyTo ?: ""}|${frame.fullText.orEmpty()}"
                }
            }
            // parse accepts only packets whose userId is '{' and reads the frame type from
            // packet.type. The size limit is counted in UTF-8 bytes, so multibyte text or emoji
            // use up the budget faster than ASCII.
            val encoded = "$USER_ID$USER_ID$text".encodeToByteArray()
            require(encoded.size <= MAX_INFO_BYTES) { "Ramble frame over 256 bytes" }
            return encoded
        }

        fun parse(packet: AprsPacket.UserDefined): RambleFrame? {
            if (packet.userId != USER_ID) return null
            val data = packet.data
            return when (packet.type) {
                TYPE_CHANNEL -> {
                    if (data.length < 4) return null
                    // With limit 3, any further '|' stays in the text. For example,
                    // "abc12|K1ABC-7:9|a|b" gives the message ID "12", the reply "K1ABC-7:9" and
                    // the text "a|b".
                    val rest = data.substring(3).split('|', limit = 3)
                    if (rest.size != 3) return null
                    val messageId = rest[0].takeIf { it matches MESSAGE_ID } ?: return null
                    // A malformed reply reference becomes null instead of rejecting the frame.
                    ChannelMessage(data.substring(0, 3), messageId, parseRef(rest[1]), rest[2])
                }
                TYPE_REACTION -> {
                    val parts = data.split('|', limit = 3)
                    // Unlike replies, a malformed reaction target or scope rejects the whole
                    // frame, and the emoji must not be empty.
                    if (parts.size != 3 || parts[2].isEmpty()) return null
                    val scope = parseScope(parts[0]) ?: return null
                    val target = parseRef(parts[1]) ?: return null
                    Reaction(scope, target, parts[2])
                }
                TYPE_EXTENSION -> {
                    val parts = data.split('|', limit = 3)
                    if (parts.size != 3) return null
                    val messageId = parts[0].takeIf { it matches MESSAGE_ID } ?: return null
                    Extension(
                        messageId = messageId,
                        replyTo = parseRef(parts[1]),
                        fullText = parts[2].takeIf { it.isNotEmpty() },
                    )
                }
                else -> null
            }
        }

        /**
         * Turns CRLF into one space and a lone CR or LF into a space, then drops other characters
         * below 0x20 and DEL, so tabs disappear.
         */
        fun sanitizeText(text: String): String =
            text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ')
                .filter { it.code >= 0x20 && it.code != 0x7f }

        private fun parseRef(value: String): Ref? {
            // Splits at the first ':'. Without one, both parts are empty and fail the patterns.
            // Only the source is uppercased.
            val source = value.substringBefore(':', "").uppercase()
            val id = value.substringAfter(':', "")
            return if (source matches CALL_SSID && id matches MESSAGE_ID) Ref(source, id) else null
        }

        private fun parseScope(value: String): Scope? = when {
            value == "*" -> Scope.General
            // Accepts '#' plus exactly three characters of any kind, the length channelId
            // produces.
            value.length == 4 && value[0] == '#' -> Scope.Hashtag(value.substring(1))
            value.startsWith("@") -> value.substring(1).uppercase()
                .takeIf { it matches CALL_SSID }?.let(Scope::Direct)
            else -> null
        }

        private fun scopeText(scope: Scope): String = when (scope) {
            Scope.General -> "*"
            is Scope.Hashtag -> "#${scope.channel}"
            is Scope.Direct -> "@${scope.station}"
        }

        private const val CHANNEL_ID_SPACE = 91 * 91 * 91
        private val MESSAGE_ID = Regex("""[A-Za-z0-9]{1,5}""")
        /**
         * One to six uppercase letters or digits, with an optional SSID from 0 to 15.
         */
        private val CALL_SSID = Regex("""[A-Z0-9]{1,6}(?:-(?:[0-9]|1[0-5]))?""")
    }
}
