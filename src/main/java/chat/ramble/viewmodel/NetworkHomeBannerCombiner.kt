/*
 * Builds a BannerState from signal points, packet buckets and resolved relays, passed positionally
 * in that order with no filtering.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.PacketBucket
import chat.ramble.domain.model.ResolvedRelay
import chat.ramble.domain.model.SignalPoint

class NetworkHomeBannerCombiner {
    suspend operator fun invoke(
        signalSeries: List<SignalPoint>,
        packetBuckets: List<PacketBucket>,
        recentRelays: List<ResolvedRelay>,
    ): NetworkHomeViewModel.BannerState {
        return NetworkHomeViewModel.BannerState(signalSeries, packetBuckets, recentRelays)
    }
}
