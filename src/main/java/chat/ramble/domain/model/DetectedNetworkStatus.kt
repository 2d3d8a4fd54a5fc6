package chat.ramble.domain.model

/** Classification of a detected [MeshBeaconOffer]. */
enum class DetectedNetworkStatus {
  /** Resolved, with no matching local network. */
  NEW,

  /** A matching local network exists but does not cover the offered channel. */
  CHANNEL_OFFER,

  /** A local network already covers this beacon. */
  COVERED,

  /** The offer was ignored. */
  IGNORED,

  /** The beacon's settings could not be resolved. */
  UNRESOLVED,
}
