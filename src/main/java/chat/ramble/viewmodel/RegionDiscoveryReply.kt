/*
 * Sends a regions request with the given key and hex through the protocol, and stores the call's
 * Boolean result in sent for the caller.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshcore.MeshCoreProtocol
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<in ProtocolEvent>.regionDiscoveryReply(
    sent: Ref.BooleanRef,
    proto: MeshCoreProtocol,
    key: ByteArray,
    hex: String,
) {
    sent.element = proto.sendRegionsReq(key, hex)
}
