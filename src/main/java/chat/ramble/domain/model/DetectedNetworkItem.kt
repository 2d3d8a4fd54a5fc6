/*
 * Holds one row of the detected-networks list as filled in by buildDetectedNetworkItem. The
 * derived flags below read only status, isStale and matchedNetworkLabel, so which rows are listed,
 * pending or offer Add follows entirely from how the builder classified the offer.
 */
package chat.ramble.domain.model

/**
 * One detected beacon offer as shown to the user: its classified status,
 * a summary of the advertised radio settings and a per-field breakdown in
 * [details].
 */
data class DetectedNetworkItem(
  /** Id of the [MeshBeaconOffer]. */
  val beaconId: String,
  val status: DetectedNetworkStatus,
  /** Channel name, or the preset name when the channel has none. */
  val title: String,
  /** One-line radio settings summary for the row. */
  val subtitle: String,
  val message: String,
  val details: List<BeaconDetailRow>,
  val senderLabel: String,
  val senderContactId: String?,
  val firstHeardMs: Long,
  val lastHeardMs: Long,
  val lastHeardLabel: String,
  val heardCount: Int,
  val isStale: Boolean,
  /** Display label of the matched network, if any. */
  val matchedNetworkLabel: String?,
) {
  val isIgnored: Boolean get() = status == DetectedNetworkStatus.IGNORED
  /**
   * Only fresh NEW offers count as pending. A NEW offer past the stale cutoff is neither pending
   * nor listed, though canAdd does not look at isStale.
   */
  val isPending: Boolean get() = status == DetectedNetworkStatus.NEW && !isStale

  /** Not stale and in a status that is shown in the list. */
  val isListed: Boolean
    get() = !isStale && (
      status == DetectedNetworkStatus.NEW ||
        status == DetectedNetworkStatus.CHANNEL_OFFER ||
        status == DetectedNetworkStatus.IGNORED
    )

  /** The Add action is offered: a new offer, or an ignored one with no matched network. */
  val canAdd: Boolean
    get() = status == DetectedNetworkStatus.NEW ||
      (status == DetectedNetworkStatus.IGNORED && matchedNetworkLabel == null)
}
