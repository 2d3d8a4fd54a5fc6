package chat.ramble.domain.model

/**
 * Phone-side taxonomy for channel chrome. Derived from the stored PSK + name.
 */
enum class ChannelCategory {
  /** No PSK, a well-known public PSK, or flagged network-public. */
  PUBLIC,

  /** Channels whose name starts with `#`. */
  HASHTAG,

  /** Any other PSK. */
  PRIVATE,
}
