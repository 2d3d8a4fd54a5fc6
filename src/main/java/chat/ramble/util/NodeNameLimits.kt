/*
 * Keeps text within fixed UTF-8 byte caps. Every clamp helper routes to truncateToUtf8Bytes, while
 * maxNameBytes picks the cap for a protocol. The remaining-bytes helpers subtract the encoded
 * length from a cap and floor the result at 0. Nothing is stored, so the functions can be called
 * in any order.
 */
package chat.ramble.util

import chat.ramble.domain.model.NodeProtocol

/**
 * Per-protocol node display-name limits, expressed in UTF-8 bytes.
 *
 * Names are counted in bytes, not characters: emoji and most non-Latin scripts
 * occupy multiple bytes per code point.
 */
object NodeNameLimits {
  /** Meshtastic `long_name` limit. */
  const val LONG_NAME_MAX_BYTES = 24

  /** Meshtastic `short_name` limit. */
  const val SHORT_NAME_MAX_BYTES = 4

  /** MeshCore node name limit. */
  const val MESHCORE_NAME_MAX_BYTES = 31

  /** Status message limit. */
  const val STATUS_MESSAGE_MAX_BYTES = 79

  /** APRS station name limit. */
  const val APRS_STATION_NAME_MAX_BYTES = 9

  /** UTF-8 encoded length of [text]. */
  fun utf8ByteLength(text: String): Int = text.encodeToByteArray().size

  /**
   * Truncates [text] to at most [maxBytes] UTF-8 bytes, never splitting a multi-byte
   * code point. Returns [text] unchanged when it already fits.
   */
  fun truncateToUtf8Bytes(text: String, maxBytes: Int): String {
    // Fast path: text that already fits is returned as the same instance, without the
    // per-character walk.
    if (utf8ByteLength(text) <= maxBytes) return text
    var bytes = 0
    var i = 0
    while (i < text.length) {
      // Steps one code point at a time. A high surrogate followed by a low surrogate counts as 2
      // chars and anything else as 1, so the substring below never ends between the halves of a
      // pair.
      val cp = if (text[i].isHighSurrogate() && i + 1 < text.length && text[i + 1].isLowSurrogate()) 2 else 1
      val chunk = text.substring(i, i + cp)
      val chunkBytes = utf8ByteLength(chunk)
      // Stops at the first code point that would overflow. For example, "a😀" with maxBytes 4 keeps
      // only "a" (1 byte), because the emoji needs 4 more.
      if (bytes + chunkBytes > maxBytes) break
      bytes += chunkBytes
      i += cp
    }
    // i always sits on a code-point boundary, so this is the longest whole-code-point prefix that
    // fits; with maxBytes 0 it is the empty string.
    return text.substring(0, i)
  }

  /** Truncates [text] to [LONG_NAME_MAX_BYTES]. */
  fun clampLongName(text: String): String = truncateToUtf8Bytes(text, LONG_NAME_MAX_BYTES)

  /** Truncates [text] to [SHORT_NAME_MAX_BYTES]. */
  fun clampShortName(text: String): String = truncateToUtf8Bytes(text, SHORT_NAME_MAX_BYTES)

  /** Truncates [text] to [MESHCORE_NAME_MAX_BYTES]. */
  fun clampMeshCoreName(text: String): String = truncateToUtf8Bytes(text, MESHCORE_NAME_MAX_BYTES)

  /** True when [identityName], clamped to the MeshCore name limit, equals [nodeName]. */
  fun meshCoreNameMatches(identityName: String, nodeName: String): Boolean =
    clampMeshCoreName(identityName) == nodeName

  /** Max name byte-length for [protocol]. */
  fun maxNameBytes(protocol: NodeProtocol): Int =
    when (protocol) {
      // The when is exhaustive over NodeProtocol, so a new protocol value will not compile until
      // it gets a cap here. Meshtastic uses the long_name cap (24), not the short_name cap.
      NodeProtocol.MESHTASTIC -> LONG_NAME_MAX_BYTES
      NodeProtocol.MESHCORE -> MESHCORE_NAME_MAX_BYTES
      NodeProtocol.APRS -> APRS_STATION_NAME_MAX_BYTES
    }

  /** Truncates [text] to fit the name byte limit for [protocol], preserving code-point boundaries. */
  fun clampName(text: String, protocol: NodeProtocol): String = truncateToUtf8Bytes(text, maxNameBytes(protocol))

  /** Bytes left under [protocol]'s name cap for [text], never negative. */
  fun nameBytesRemaining(text: String, protocol: NodeProtocol): Int = (maxNameBytes(protocol) - utf8ByteLength(text)).coerceAtLeast(0)

  /** Truncates [text] to [STATUS_MESSAGE_MAX_BYTES]. */
  fun clampStatusMessage(text: String): String = truncateToUtf8Bytes(text, STATUS_MESSAGE_MAX_BYTES)

  /** Whether [ch] may be typed into a short name: letters and digits only. */
  fun isAllowedShortNameChar(ch: Char): Boolean = ch.isLetterOrDigit()

  /** Bytes left under the `long_name` cap for [text], never negative. */
  fun longNameBytesRemaining(text: String): Int = (LONG_NAME_MAX_BYTES - utf8ByteLength(text)).coerceAtLeast(0)
}
