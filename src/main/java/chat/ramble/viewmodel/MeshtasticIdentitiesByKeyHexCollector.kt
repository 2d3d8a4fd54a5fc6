/*
 * Filters each identity list to Meshtastic rows and emits them keyed by private-key hex, so an
 * empty list yields an empty map.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

internal class MeshtasticIdentitiesByKeyHexCollector(
    private val downstream: FlowCollector<Map<String, Identity>>,
) : FlowCollector<List<Identity>> {
    override suspend fun emit(value: List<Identity>) {
        val mtIdentities = value.filter { it.protocol == NodeProtocol.MESHTASTIC }
        // Bytes 0x0A and -1 give "0AFF", and when two identities share a key the later one wins.
        downstream.emit(
            mtIdentities.associateBy { identity ->
                identity.privateKey.joinToString("") { "%02X".format(it) }
            },
        )
    }
}
