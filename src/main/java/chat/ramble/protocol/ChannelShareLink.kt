package chat.ramble.protocol

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshtastic.buildProto
import chat.ramble.util.HexCodec
import kotlin.io.encoding.Base64

/**
 * Builds the copy-paste `add channel` links the Channels screen shows for a channel. They're a pure pair
 * of encoders:
 *
 *  - Meshtastic uses a `https://meshtastic.org/e/?add=true#…` link whose fragment is a base64url
 *    `ChannelSet` wrapping this app's channel.
 *  - MeshCore uses a `meshcore://channel/add?name=…&secret=…&region_scope=…` URI.
 *    `secret` is the raw 16-byte channel key as hex; `region_scope` is the optional region filter.
 */
object ChannelShareLink {
    const val MESHTASTIC_PREFIX = "https://meshtastic.org/e/?add=true#"
    const val MESHCORE_PREFIX = "meshcore://channel/add?"

    /** MeshCore channel keys are a fixed 16 bytes. */
    private const val MESHCORE_KEY_SIZE = 16

    /**
     * The share link for ([name], [psk]) on [protocol], or null when the protocol has no channel
     * concept (APRS).
     *
     *  - Meshtastic builds the `/e/` link from [psk] / [name].
     *  - MeshCore builds the `meshcore://channel/add?` URI from the same [psk] + [name], carrying
     *    [meshcoreRegionScope] (when given) as `region_scope`.
     */
    fun forChannel(
        protocol: NodeProtocol,
        name: String,
        psk: ByteArray?,
        meshcoreRegionScope: String? = null,
    ): String? = when (protocol) {
        NodeProtocol.MESHTASTIC -> meshtasticLink(name, psk)
        NodeProtocol.MESHCORE -> meshcoreLink(name, psk, meshcoreRegionScope)
        NodeProtocol.APRS -> null
    }

    private fun meshtasticLink(name: String, psk: ByteArray?): String {
        val encoded = buildProto {
            if (psk != null && psk.isNotEmpty()) {
                writeTag(2, 2) // psk
                writeBytes(psk)
            }
            writeTag(3, 2) // name
            writeBytes(name.encodeToByteArray())
        }
        val channelSet = buildProto {
            writeTag(1, 2) // ChannelSet.settings
            writeBytes(encoded)
        }
        return MESHTASTIC_PREFIX + Base64.UrlSafe.encode(channelSet).trimEnd('=')
    }

    /**
     * Builds the MeshCore shareable-channel URI from the same [psk] / [name] the Meshtastic link uses.
     * [psk] must be exactly [MESHCORE_KEY_SIZE] bytes; otherwise this returns null.
     */
    private fun meshcoreLink(name: String, psk: ByteArray?, regionScope: String?): String? {
        if (psk == null || psk.size != MESHCORE_KEY_SIZE) return null
        val query = buildString {
            append("name=").append(percentEncode(name))
            append("&secret=").append(HexCodec.encode(psk))
            if (!regionScope.isNullOrBlank()) append("&region_scope=").append(percentEncode(regionScope))
        }
        return MESHCORE_PREFIX + query
    }

    /** Percent-encodes [value] for a URI query component (RFC 3986 unreserved set passes through). */
    internal fun percentEncode(value: String): String = buildString(value.length) {
        for (byte in value.encodeToByteArray()) {
            val ch = byte.toInt().toChar()
            if (ch.isLetterOrDigit() && ch.code < 128 || ch == '-' || ch == '_' || ch == '.' || ch == '~') {
                append(ch)
            } else {
                append('%').append(HexCodec.encode(byteArrayOf(byte)).uppercase())
            }
        }
    }
}
