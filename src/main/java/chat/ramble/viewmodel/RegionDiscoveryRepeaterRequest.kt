/*
 * Sends a MeshCoreProtocol repeater-discovery request when invoked.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshcore.MeshCoreProtocol
import chat.ramble.protocol.meshtastic.ProtocolEvent

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

// Sends the repeater discovery request and stores the returned tag.
private class RegionDiscoveryRepeaterRequest(
    private val tag: Ref.LongRef,
    private val proto: MeshCoreProtocol,
) {
    suspend operator fun invoke(collector: FlowCollector<ProtocolEvent>) {
        // Stored in the shared ref so whoever holds the same Ref reads the tag after invoke
        // returns; if the send throws, the ref keeps its prior value.
        tag.element = proto.sendDiscoverRepeaters()
    }
}
