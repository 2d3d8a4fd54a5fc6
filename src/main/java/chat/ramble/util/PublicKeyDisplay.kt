/*
 * Formats public keys per protocol: full chooses the encoding and preview cuts that same string,
 * so the two always agree.
 */
package chat.ramble.util

import chat.ramble.domain.model.NodeProtocol

/**
 * Public-key presentations — full string, and short preview (first [PREVIEW_CHARS]
 * characters of that same string + U+2026).
 *
 * **Meshtastic** keys are shown as Base64, **MeshCore** keys as hex; **APRS** has none.
 */
object PublicKeyDisplay {
  const val PREVIEW_CHARS = 8

  fun full(key: ByteArray?, protocol: NodeProtocol): String? {
    // Null and empty keys yield null for every protocol.
    if (key == null || key.isEmpty()) return null
    return when (protocol) {
      NodeProtocol.MESHTASTIC ->
        kotlin.io.encoding.Base64.Default.encode(key)
      NodeProtocol.MESHCORE -> HexCodec.encode(key)
      NodeProtocol.APRS -> null
    }
  }

  fun preview(key: ByteArray?, protocol: NodeProtocol): String? {
    val s = full(key, protocol) ?: return null
    // Example: a 32-byte MeshCore key encodes to 64 hex characters, so the preview shows 8 of them
    // (4 bytes) plus an ellipsis. Strings of 8 or fewer characters are shown whole, without one.
    return if (s.length <= PREVIEW_CHARS) s else s.take(PREVIEW_CHARS) + "\u2026"
  }
}
