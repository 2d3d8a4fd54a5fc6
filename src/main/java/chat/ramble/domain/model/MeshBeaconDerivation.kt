/*
 * Resolves each network setting of a beacon offer, preferring the advertised value and falling
 * back to the heard one. Region comes first, then bandwidth, spreading factor and preset name,
 * then the channel slot, then its frequency. Each step feeds the next, so a missing region or
 * bandwidth leaves both slot and frequency null.
 */
package chat.ramble.domain.model

import chat.ramble.protocol.meshtastic.MeshtasticPacketParser

/**
 * Converts a raw [MeshBeaconOffer] into a [DerivedBeaconNetwork]. This is a
 * pure function with no state.
 */
object MeshBeaconDerivation {

  fun derive(offer: MeshBeaconOffer): DerivedBeaconNetwork {
    // A region of 0 counts as no offer: with offerRegion 0 and heardRegion 3, the region is 3 and
    // regionWasOffered is false.
    val hasOffer = offer.offerRegion != 0
    val region = if (hasOffer) offer.offerRegion else offer.heardRegion

    // An offered preset wins over the heard bandwidth / spreading factor.
    val hasBeaconPreset = offer.offerPreset != null
    val bandwidthHz = if (hasBeaconPreset) {
      MeshtasticPresetTable.defaultBandwidthHz(offer.offerPreset!!)
    } else {
      offer.heardBandwidthHz
    }
    val spreadingFactor = if (hasBeaconPreset) {
      MeshtasticPresetTable.defaultSpreadFactor(offer.offerPreset!!)
    } else {
      offer.heardSpreadFactor
    }
    val presetName = if (hasBeaconPreset) {
      // If the table gives no name for the preset, the name is derived from the bandwidth and
      // spreading factor chosen just above.
      MeshtasticPresetTable.nameFor(offer.offerPreset!!)
        ?: MeshtasticPresetTable.derivePresetName(bandwidthHz, spreadingFactor)
    } else {
      MeshtasticPresetTable.derivePresetName(bandwidthHz, spreadingFactor)
    }

    // khz form feeds both the slot fallback and the center frequency.
    val bandwidthKhz = bandwidthHz?.let { MeshtasticPacketParser.bandwidthHzToKhz(it) }

    // A positive offered slot is used as-is; otherwise, given region and
    // bandwidth, derive the slot from the auto-channel frequency.
    val hasSlot = offer.offerChannelNum > 0
    // A slot of 0 or below counts as absent. The slot is then rebuilt from the frequency computed
    // from region, bandwidth, channel name and preset, with a null preset passed as 0.
    val channelNum: Int? = if (hasSlot) {
      offer.offerChannelNum
    } else if (region != null && bandwidthKhz != null) {
      @Suppress("DEPRECATION")
      val derivedFreqMhz = MeshtasticPacketParser.computeAutoChannelFrequency(
        region = region,
        bandwidthKhz = bandwidthKhz,
        primaryChannelName = offer.offerChannelName,
        usePreset = true,
        modemPreset = offer.offerPreset ?: 0,
      )
      MeshtasticPacketParser.computeSlotFromFrequency(region, derivedFreqMhz, bandwidthKhz)
    } else {
      null
    }

    val chanFreqMhz = if (region != null && bandwidthKhz != null && channelNum != null) {
      @Suppress("DEPRECATION")
      MeshtasticPacketParser.computeChannelFrequency(region, channelNum, bandwidthKhz)
    } else {
      null
    }
    // A frequency that converts to zero or fewer Hz is dropped to null.
    val chanFreqHz = chanFreqMhz
      ?.let { MeshtasticPacketParser.mhzToHz(it) }
      ?.takeIf { it > 0 }

    // Channel name and key are carried only when the offer includes a channel; otherwise they
    // become an empty name and a null key.
    return DerivedBeaconNetwork(
      region = region,
      regionWasOffered = hasOffer,
      bandwidthHz = bandwidthHz,
      spreadFactor = spreadingFactor,
      presetName = presetName,
      presetWasOffered = hasBeaconPreset,
      frequencyHz = chanFreqHz,
      frequencySlot = channelNum,
      slotWasOffered = hasSlot,
      channelName = if (offer.hasOfferChannel) offer.offerChannelName else "",
      channelPsk = if (offer.hasOfferChannel) offer.offerChannelPsk else null,
    )
  }
}
