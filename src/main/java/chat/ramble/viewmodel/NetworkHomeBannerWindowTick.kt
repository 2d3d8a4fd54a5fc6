/*
 * Never-ending Unit source for the banner window; only cancellation ends it, at the delay or a
 * suspended emit.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkHomeBannerWindowTick {
    // Emits immediately, then every five minutes, forever.
    suspend operator fun invoke(collector: FlowCollector<Unit>) {
        while (true) {
            collector.emit(Unit)
            delay(300000L)
        }
    }
}
