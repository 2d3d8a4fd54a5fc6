/*
 * Turns one sniffed beacon offer and its derived radio settings into a display row.
 * buildDetectedNetworkItem classifies the offer first. It then hands the summary line to
 * beaconRadioSummary, the per-field rows to beaconDetailRows and the key text to describePsk. The
 * helpers read only their arguments, so the same inputs and nowMs give the same item.
 */

package chat.ramble.domain.model

import chat.ramble.protocol.meshtastic.MeshtasticPacketParser
import chat.ramble.util.relativeTime

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Build the [DetectedNetworkItem] for one sniffed offer: classify its
 * status against the matched network (if any) and gather the raw settings
 * for display.
 */
fun buildDetectedNetworkItem(
  offer: MeshBeaconOffer,
  derived: DerivedBeaconNetwork,
  match: Network?,
  senderContact: Contact?,
  nowMs: Long,
): DetectedNetworkItem {
  // Order decides ties. Unresolved wins even when matched or ignored, and coverage beats the
  // ignored flag. An ignored offer whose match does not cover it stays IGNORED and keeps a
  // matchedNetworkLabel, which turns canAdd off.
  val status = when {
    !derived.isResolved -> DetectedNetworkStatus.UNRESOLVED
    match != null && offerIsCoveredBy(match, derived) -> DetectedNetworkStatus.COVERED
    offer.isIgnored -> DetectedNetworkStatus.IGNORED
    match == null -> DetectedNetworkStatus.NEW
    else -> DetectedNetworkStatus.CHANNEL_OFFER
  }
  return DetectedNetworkItem(
    beaconId = offer.id,
    status = status,
    title = derived.channelName.ifEmpty { derived.presetName ?: "Unnamed network" },
    subtitle = beaconRadioSummary(derived),
    message = offer.message,
    details = beaconDetailRows(derived),
    senderLabel = senderContact?.displayName ?: "!${offer.lastSenderHexId}",
    senderContactId = offer.lastSenderContactId,
    firstHeardMs = offer.firstHeardMs,
    lastHeardMs = offer.lastHeardMs,
    lastHeardLabel = relativeTime(offer.lastHeardMs, nowMs),
    heardCount = offer.heardCount,
    // Stale once not heard for seven days.
    isStale = nowMs - offer.lastHeardMs > MeshBeaconOffer.STALE_AFTER_MS,
    matchedNetworkLabel = match?.displayLabel,
  )
}

/**
 * An offer with no channel name and no key is covered by any match;
 * otherwise the match must carry the offered public channel.
 */
private fun offerIsCoveredBy(match: Network, derived: DerivedBeaconNetwork): Boolean {
  // A beacon advertising neither a channel name nor a key offers only radio settings, so any
  // matched network counts as covering it.
  if (derived.channelName.isEmpty() && derived.channelPsk == null) return true
  // Wraps the offered name and key in a temporary Channel with an empty id just so
  // matchesPublicChannel can compare it.
  return match.matchesPublicChannel(
    Channel(
      id = "",
      protocol = NodeProtocol.MESHTASTIC,
      name = derived.channelName,
      psk = derived.channelPsk,
    ),
  )
}

/** Frequency / bandwidth / spread factor, with the preset name in parentheses. */
private fun beaconRadioSummary(d: DerivedBeaconNetwork): String {
  val parts = buildList {
    // Non-positive values are dropped like nulls. With a frequency set, no bandwidth and spread
    // factor 11, the result is two parts joined as "<frequency> / SF11".
    d.frequencyHz?.takeIf { it > 0 }?.let { add(formatHz(it)) }
    d.bandwidthHz?.takeIf { it > 0 }?.let { add(MeshtasticPacketParser.formatBandwidthHz(it)) }
    d.spreadFactor?.takeIf { it > 0 }?.let { add("SF$it") }
  }
  val settings = parts.joinToString(" / ")
  val preset = d.presetName
  return when {
    settings.isEmpty() && preset == null -> "Settings unknown"
    // The non-null assertion holds because the first branch already caught a missing preset with
    // empty settings.
    settings.isEmpty() -> preset!!
    preset != null -> "$settings ($preset)"
    else -> settings
  }
}

/** Per-field breakdown of the advertised settings; values the beacon did
 *  not offer are marked as assumed. */
private fun beaconDetailRows(d: DerivedBeaconNetwork): List<BeaconDetailRow> = buildList {
  d.region?.let { add(BeaconDetailRow("Region", MeshtasticPacketParser.regionName(it) + if (d.regionWasOffered) "" else " (assumed)")) }
  d.presetName?.let { add(BeaconDetailRow("Preset", it + if (d.presetWasOffered) "" else " (assumed)")) }
  d.bandwidthHz?.let { add(BeaconDetailRow("Bandwidth", MeshtasticPacketParser.formatBandwidthHz(it))) }
  d.spreadFactor?.let { add(BeaconDetailRow("Spread factor", "SF$it")) }
  // Only frequency filters out non-positive values here; bandwidth and spread factor are shown
  // whenever present.
  d.frequencyHz?.takeIf { it > 0 }?.let { add(BeaconDetailRow("Frequency", formatHz(it))) }
  d.frequencySlot?.let { add(BeaconDetailRow("Slot", it.toString() + if (d.slotWasOffered) "" else " (assumed)")) }
  if (d.channelName.isNotEmpty()) {
    add(BeaconDetailRow("Channel", d.channelName))
  }
  // The Key row is always added, so the breakdown says explicitly when a beacon carries no key.
  add(BeaconDetailRow("Key", describePsk(d.channelPsk)))
}

@OptIn(ExperimentalEncodingApi::class)
private fun describePsk(psk: ByteArray?): String = when {
  // A missing key, an empty one and the single byte 0 all read as no encryption.
  psk == null || psk.isEmpty() || (psk.size == 1 && psk[0] == 0.toByte()) ->
    "None (unencrypted)"
  psk.size == 1 && psk[0] == 1.toByte() -> "Default public key"
  // Other one-byte keys are shown as an index; masking with 0xff stops bytes above 127 from
  // printing negative, so byte -2 shows as #254.
  psk.size == 1 -> "Default public key #${psk[0].toInt() and 0xff}"
  else -> Base64.encode(psk)
}
