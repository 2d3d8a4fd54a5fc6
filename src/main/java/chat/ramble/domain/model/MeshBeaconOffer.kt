/*
 * Holds one offer as heard. It pairs the advertised values with the heard fallbacks that
 * MeshBeaconDerivation uses when the offer omits them, and adds sender and timing bookkeeping.
 * equals, hashCode and toString are written out because the channel key is a ByteArray, which the
 * generated versions would compare, hash and print by reference. idFor builds the id from the
 * channel fields.
 */
package chat.ramble.domain.model

/**
 * One advertised Meshtastic network offer / beacon. id is
 * "mb:${region}:${preset}:${slot}:${name}:${pskHex}" (see [idFor]).
 */
data class MeshBeaconOffer(
  val id: String,
  val message: String,

  // Advertised coordinates.
  val offerRegion: Int,
  val offerPreset: Int?,
  val hasOfferChannel: Boolean,
  val offerChannelNum: Int,
  val offerChannelName: String,
  val offerChannelPsk: ByteArray?,

  // Heard coordinates, used as a fallback when the offer omits them.
  val heardRegion: Int?,
  val heardBandwidthHz: Int?,
  val heardSpreadFactor: Int?,

  val lastSenderContactId: String?,
  val lastSenderHexId: String,
  val lastHeardNodeId: String?,

  val firstHeardMs: Long,
  val lastHeardMs: Long,
  val heardCount: Int,

  /** Time the offer was ignored, or null when it is not ignored. */
  val ignoredAtMs: Long?,
) {
  /**
   * Ignoring is recorded as a timestamp rather than a flag, so a null ignoredAtMs is what marks an
   * offer as not ignored.
   */
  val isIgnored: Boolean get() = ignoredAtMs != null

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MeshBeaconOffer) return false
    // Every field is compared, and the key is compared by content. Two offers whose key bytes
    // match in different arrays are equal, and a null key equals only a null key.
    return id == other.id &&
      message == other.message &&
      offerRegion == other.offerRegion &&
      offerPreset == other.offerPreset &&
      hasOfferChannel == other.hasOfferChannel &&
      offerChannelNum == other.offerChannelNum &&
      offerChannelName == other.offerChannelName &&
      offerChannelPsk.contentEquals(other.offerChannelPsk) &&
      heardRegion == other.heardRegion &&
      heardBandwidthHz == other.heardBandwidthHz &&
      heardSpreadFactor == other.heardSpreadFactor &&
      lastSenderContactId == other.lastSenderContactId &&
      lastSenderHexId == other.lastSenderHexId &&
      lastHeardNodeId == other.lastHeardNodeId &&
      firstHeardMs == other.firstHeardMs &&
      lastHeardMs == other.lastHeardMs &&
      heardCount == other.heardCount &&
      ignoredAtMs == other.ignoredAtMs
  }

  /**
   * Mixes in the same fields equals checks, hashing the key by content, so offers that are equal
   * always hash equally.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + message.hashCode()
    result = 31 * result + offerRegion
    // A null preset adds -1, while the other null fields add 0.
    result = 31 * result + (offerPreset ?: -1)
    result = 31 * result + hasOfferChannel.hashCode()
    result = 31 * result + offerChannelNum
    result = 31 * result + offerChannelName.hashCode()
    result = 31 * result + (offerChannelPsk?.contentHashCode() ?: 0)
    result = 31 * result + (heardRegion ?: 0)
    result = 31 * result + (heardBandwidthHz ?: 0)
    result = 31 * result + (heardSpreadFactor ?: 0)
    result = 31 * result + (lastSenderContactId?.hashCode() ?: 0)
    result = 31 * result + lastSenderHexId.hashCode()
    result = 31 * result + (lastHeardNodeId?.hashCode() ?: 0)
    result = 31 * result + firstHeardMs.hashCode()
    result = 31 * result + lastHeardMs.hashCode()
    result = 31 * result + heardCount
    result = 31 * result + (ignoredAtMs?.hashCode() ?: 0)
    return result
  }

  /**
   * Prints the key's byte values rather than the array's identity.
   */
  override fun toString(): String =
    "MeshBeaconOffer(id=$id, message=$message, offerRegion=$offerRegion, offerPreset=$offerPreset, " +
      "hasOfferChannel=$hasOfferChannel, offerChannelNum=$offerChannelNum, " +
      "offerChannelName=$offerChannelName, offerChannelPsk=${offerChannelPsk.contentToString()}, " +
      "heardRegion=$heardRegion, heardBandwidthHz=$heardBandwidthHz, heardSpreadFactor=$heardSpreadFactor, " +
      "lastSenderContactId=$lastSenderContactId, lastSenderHexId=$lastSenderHexId, " +
      "lastHeardNodeId=$lastHeardNodeId, firstHeardMs=$firstHeardMs, lastHeardMs=$lastHeardMs, " +
      "heardCount=$heardCount, ignoredAtMs=$ignoredAtMs)"

  /**
   * STALE_AFTER_MS works out to 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
   */
  companion object {
    /** Staleness threshold: 7 days. */
    const val STALE_AFTER_MS: Long = 7L * 24 * 60 * 60 * 1000

    /**
     * Build the stable id for (region, preset, slot, name, psk hex). The same
     * channel produces the same id; a rename or PSK change produces a
     * different one.
     */
    fun idFor(
      region: Int,
      preset: Int?,
      slot: Int,
      name: String,
      psk: ByteArray?,
    ): String {
      // Each byte is masked to 0..255 and written as two lowercase hex digits, so -1 gives ff and
      // 10 gives 0a. A null key leaves the last part empty.
      val pskHex = psk?.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') } ?: ""
      val presetPart = preset?.toString() ?: "-"
      // For example, region 3, no preset, slot 0, name x and key [10, -1] give mb:3:-:0:x:0aff.
      return "mb:$region:$presetPart:$slot:$name:$pskHex"
    }
  }
}
