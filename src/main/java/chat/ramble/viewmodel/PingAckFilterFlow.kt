/*
 * Wraps an event flow so that collecting it collects the upstream through a type filter; each
 * collection starts a new upstream collection, and nothing is buffered or shared.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterIsInstance

/** Passes on only the [ProtocolEvent.PingAck] events of [upstream]. */
internal class PingAckFilterFlow(
    private val upstream: Flow<ProtocolEvent>,
) : Flow<ProtocolEvent.PingAck> {
    override suspend fun collect(collector: FlowCollector<ProtocolEvent.PingAck>) {
        upstream.filterIsInstance<ProtocolEvent.PingAck>().collect(collector)
    }
}
