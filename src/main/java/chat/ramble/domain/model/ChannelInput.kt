/*
 * Turns raw channel-form text into a validated name plus an optional PSK for each NodeProtocol,
 * and renders keys back to text. validate dispatches on the protocol to a per-protocol validator,
 * which returns Result.Ok or Result.Invalid with a user-facing message. A `#name` takes its key
 * from HashtagChannelKey.derive instead of the key field. The derivedKey functions give that same
 * derived key as preview text while the user types. generateKeyText and displayKey write keys in
 * the format the validators read back: base64 for Meshtastic, hex for MeshCore, and nothing for
 * APRS. The object holds no state.
 */
package chat.ramble.domain.model

import chat.ramble.protocol.HashtagChannelKey
import chat.ramble.protocol.aprs.RambleFrame
import chat.ramble.util.HexCodec
import chat.ramble.util.secureRandomBytes
import kotlin.io.encoding.Base64

/**
 * Validation + hashtag-key derivation for channel input.
 *
 * Pure — no UI or repository references.
 */
object ChannelInput {

    /** Meshtastic limit on the channel-name byte length. */
    const val MESHTASTIC_NAME_MAX_BYTES = 11

    /** MeshCore limit on the channel-name byte length. */
    const val MESHCORE_NAME_MAX_BYTES = 31

    /**
     * A null psk means the channel has no key, either because the Meshtastic key field was blank
     * or because the channel is APRS.
     */
    sealed class Result {
        data class Ok(val name: String, val psk: ByteArray?) : Result()

        data class Invalid(val message: String) : Result()
    }

    /**
     * Validate a create/edit submission. APRS uses hashtag channels
     * only: [keyText] is ignored and the resulting psk is always null.
     */
    fun validate(protocol: NodeProtocol, name: String, keyText: String): Result = when (protocol) {
        NodeProtocol.MESHTASTIC -> validateMeshtastic(name, keyText)
        NodeProtocol.MESHCORE -> validateMeshcore(name, keyText)
        NodeProtocol.APRS -> validateAprs(name)
    }

    /**
     * Meshtastic: `#name` gets a derived key; otherwise
     * validate an optional base64 PSK (blank = no PSK).
     */
    fun validateMeshtastic(name: String, pskBase64: String): Result {
        val trimmed = name.trim()
        // The limit counts UTF-8 bytes, not chars: `#` plus five two-byte letters is 11 bytes and
        // passes, while six such letters make 12 bytes and fail.
        val nameBytes = trimmed.encodeToByteArray().size
        if (nameBytes > MESHTASTIC_NAME_MAX_BYTES) {
            return Result.Invalid(
                "Channel name must be $MESHTASTIC_NAME_MAX_BYTES characters or fewer.",
            )
        }
        // A name needs at least one char after `#` to be a hashtag. A bare `#` falls through and
        // is handled as an ordinary name with the PSK field. Hashtag names ignore pskBase64
        // entirely.
        if (trimmed.startsWith("#") && trimmed.length >= 2) {
            return Result.Ok(trimmed, HashtagChannelKey.derive(trimmed))
        }
        val key = pskBase64.trim()
        // A blank key field means an open channel. No empty-name check comes before this, so a
        // blank name with a blank key also returns Ok.
        if (key.isEmpty()) return Result.Ok(trimmed, null)
        val bytes = try {
            // kotlin.io Base64.decode throws IllegalArgumentException on malformed text, and that
            // is mapped to Invalid here.
            Base64.decode(key)
        } catch (_: IllegalArgumentException) {
            return Result.Invalid("PSK must be valid base64.")
        }
        // Only these decoded lengths are accepted: "AQ==" decodes to 1 byte and passes, a 24-char
        // string of 16 bytes passes, and 8 bytes fails.
        if (bytes.size != 1 && bytes.size != 16 && bytes.size != 32) {
            return Result.Invalid("PSK must be 1, 16, or 32 bytes.")
        }
        return Result.Ok(trimmed, bytes)
    }

    /**
     * MeshCore: `#name` gets a derived hashtag key; otherwise a
     * 16-byte hex PSK is required.
     */
    fun validateMeshcore(name: String, keyHex: String): Result {
        val trimmed = name.trim()
        // MeshCore rejects an empty name outright, unlike the Meshtastic path.
        if (trimmed.isEmpty()) return Result.Invalid("Channel name is required.")
        val nameBytes = trimmed.encodeToByteArray().size
        if (nameBytes > MESHCORE_NAME_MAX_BYTES) {
            return Result.Invalid(
                "Channel name must be $MESHCORE_NAME_MAX_BYTES characters or fewer.",
            )
        }
        // Here a bare `#` is Invalid rather than falling back to the key field, and keyHex is
        // ignored for hashtag names.
        if (trimmed.startsWith("#")) {
            if (trimmed.length < 2) return Result.Invalid("Channel name is required.")
            return Result.Ok(trimmed, HashtagChannelKey.derive(trimmed))
        }
        // A non-hashtag name must carry a key; blank text, bad hex and wrong-length hex all end in
        // the same message.
        val bytes = keyBytesOrNull(keyHex)
            ?: return Result.Invalid("Key must be 32 hex characters (16 bytes).")
        return Result.Ok(trimmed, bytes)
    }

    private fun validateAprs(name: String): Result {
        // Whitespace and the leading `#` are stripped, so input with or without the prefix
        // normalises the same way: " # foo " becomes "foo" and returns "#foo".
        val clean = name.trim().removePrefix("#").trim()
        if (clean.isEmpty()) return Result.Invalid("Enter a channel name.")
        // Any interior whitespace fails, so "#my chan" is Invalid.
        if (clean.any { it.isWhitespace() }) {
            return Result.Invalid("Hashtag channel names cannot contain spaces.")
        }
        return Result.Ok("#$clean", null)
    }

    /** Base64 derived-key preview for a Meshtastic `#name`, or null. */
    fun derivedKeyBase64(name: String): String? {
        val trimmed = name.trim()
        // This uses the same hashtag test as validateMeshtastic, so a preview appears exactly when
        // validate would derive a key.
        if (!trimmed.startsWith("#") || trimmed.length < 2) return null
        return Base64.encode(HashtagChannelKey.derive(trimmed))
    }

    /** Hex derived-key preview for a MeshCore `#name`, or null. */
    fun derivedKeyHex(name: String): String? {
        val trimmed = name.trim()
        if (!trimmed.startsWith("#") || trimmed.length < 2) return null
        return HexCodec.encode(HashtagChannelKey.derive(trimmed))
    }

    /**
     * Protocol-aware derived-key preview for a `#name` during input.
     * APRS returns the channel id as the “key” row.
     */
    fun derivedKeyText(protocol: NodeProtocol, name: String): String? = when (protocol) {
        NodeProtocol.MESHTASTIC -> derivedKeyBase64(name)
        NodeProtocol.MESHCORE -> derivedKeyHex(name)
        // This checks the untrimmed name and shows the RambleFrame.channelId in the key row, since
        // APRS channels carry no PSK.
        NodeProtocol.APRS -> if (name.startsWith("#") && name.length > 1) {
            RambleFrame.channelId(name)
        } else {
            null
        }
    }

    /** Secure-random 16-byte channel key, hex-encoded. */
    fun generateKeyHex(): String = HexCodec.encode(secureRandomBytes(16))

    /** Generate a random 16-byte key in the protocol's text format; empty for APRS. */
    fun generateKeyText(protocol: NodeProtocol): String {
        // 16 bytes become 24 base64 chars or 32 hex chars, and both are accepted back by the
        // matching validator. For APRS the bytes are drawn and then dropped.
        val bytes = secureRandomBytes(16)
        return when (protocol) {
            NodeProtocol.MESHTASTIC -> Base64.encode(bytes)
            NodeProtocol.MESHCORE -> HexCodec.encode(bytes)
            NodeProtocol.APRS -> ""
        }
    }

    /** Decode a 16-byte hex key, or null when the text isn't exactly 16 bytes. */
    fun keyBytesOrNull(hex: String): ByteArray? {
        val bytes = HexCodec.decodeOrNull(hex) ?: return null
        // Well-formed hex of the wrong length is also null, so 30 hex chars (15 bytes) is
        // rejected.
        return if (bytes.size == 16) bytes else null
    }

    /**
     * Protocol-aware display form of a channel PSK — `""` when
     * there is no key. Always empty for APRS.
     */
    fun displayKey(protocol: NodeProtocol, psk: ByteArray?): String {
        // An empty array is treated like null, so a zero-length PSK displays as no key.
        if (psk == null || psk.isEmpty()) return ""
        return when (protocol) {
            NodeProtocol.MESHTASTIC -> Base64.encode(psk)
            NodeProtocol.MESHCORE -> HexCodec.encode(psk)
            NodeProtocol.APRS -> ""
        }
    }
}
