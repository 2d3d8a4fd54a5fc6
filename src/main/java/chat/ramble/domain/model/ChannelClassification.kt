/*
 * Classifies a channel by checking, in order, the network-public flag, APRS naming, a missing or
 * empty PSK, MeshCore's shared public key, and then the name prefix, key length and well-known
 * public list; the first match wins.
 */

package chat.ramble.domain.model

/**
 * Classify from PSK presence + content (see [PublicChannels]).
 * [isNetworkPublic] overrides everything else.
 *
 * - **MeshCore:** the fixed shared key = public → [ChannelCategory.PUBLIC]; `#`-names →
 *   [ChannelCategory.HASHTAG]; anything else → [ChannelCategory.PRIVATE].
 * - **Other protocols:** `#`-names → [ChannelCategory.HASHTAG]; PSKs of 16 bytes or more →
 *   [ChannelCategory.PRIVATE]; well-known public channels → [ChannelCategory.PUBLIC];
 *   otherwise [ChannelCategory.HASHTAG].
 */
fun classifyChannel(
  channel: Channel,
  nodeProtocol: NodeProtocol,
  isNetworkPublic: Boolean = false,
): ChannelCategory {
  if (isNetworkPublic) return ChannelCategory.PUBLIC
  // APRS channels are classified by name only.
  if (nodeProtocol == NodeProtocol.APRS) {
    return if (channel.name.startsWith("#")) ChannelCategory.HASHTAG else ChannelCategory.PUBLIC
  }
  val psk = channel.psk
  if (psk == null || psk.isEmpty()) return ChannelCategory.PUBLIC
  if (nodeProtocol == NodeProtocol.MESHCORE) {
    return when {
      // This is checked before the name, so a "#"-named MeshCore channel that uses the public key
      // is PUBLIC.
      psk.contentEquals(PublicChannels.MESHCORE_PUBLIC_PSK) -> ChannelCategory.PUBLIC
      channel.name.startsWith("#") -> ChannelCategory.HASHTAG
      else -> ChannelCategory.PRIVATE
    }
  }
  return when {
    channel.name.startsWith("#") -> ChannelCategory.HASHTAG
    // Only keys shorter than 16 bytes reach the well-known check; for example, a 32-byte key named
    // "General" is PRIVATE.
    psk.size >= 16 -> ChannelCategory.PRIVATE
    PublicChannels.isWellKnownPublic(channel) -> ChannelCategory.PUBLIC
    else -> ChannelCategory.HASHTAG
  }
}
