/*
 * Results leave through Ref holders: the probe sets probeId, and the relay pings are stored in
 * pings once the probe has been closed; the ticker covers both phases.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Node
import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

/**
 * Body of the Meshtastic test coroutine: runs the probe for at most ten seconds
 * while the ticker runs, closes a started probe even on failure or cancellation,
 * then pings the recent relays and stops the ticker.
 */
internal suspend fun CoroutineScope.runMeshtasticPings(
  model: NetworkTestViewModel,
  probeId: Ref.LongRef,
  pings: Ref.ObjectRef<List<NetworkTestViewModel.RelayPing>>,
  proto: MeshtasticProtocol,
  node: Node,
  repeats: MutableList<NetworkTestViewModel.NetworkTestRepeat>,
) {
  val clockJob = with(model) { launchTicker() }
  try {
    // A timeout returns null instead of throwing, so a slow probe falls through to the normal
    // close below.
    withTimeoutOrNull(10_000L) {
      model.runMeshtasticProbe(proto, probeId, repeats)
    }
  } catch (e: Throwable) {
    // NonCancellable lets the close suspend even after cancellation; a zero id means no probe was
    // opened.
    if (probeId.element != 0L) withContext(NonCancellable) { NetworkTestViewModel.closeMeshtasticProbe(proto, probeId.element) }
    throw e
  }
  if (probeId.element != 0L) withContext(NonCancellable) { NetworkTestViewModel.closeMeshtasticProbe(proto, probeId.element) }
  pings.element = model.pingRecentRelays(proto, node, repeats)
  clockJob.cancel()
}
