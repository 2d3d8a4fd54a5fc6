/*
 * Clears the network test whose ID MeshtasticProbeCollector stored in the shared reference, so
 * this must run after the probe is sent.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ProbeClearer(
    private val proto: MeshtasticProtocol,
    private val probeId: Ref.LongRef,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        proto.clearNetworkTest(probeId.element)
    }
}
