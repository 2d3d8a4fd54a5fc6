/*
 * Keeps only MeshCore identities that have a public key and emits them keyed by that key's
 * uppercase hex.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.FlowCollector

internal class MeshcoreIdentitiesByPublicKeyHexCollector(
    private val downstream: FlowCollector<Map<String, Identity>>,
) : FlowCollector<List<Identity>> {
    override suspend fun emit(value: List<Identity>) {
        val mcIdentities =
            value.filter { it.protocol == NodeProtocol.MESHCORE && it.publicKey != null }
        // The filter makes the !! below non-null; bytes 0x0A and -1 give "0AFF", and the later of
        // two duplicate keys wins.
        downstream.emit(
            mcIdentities.associateBy { identity ->
                identity.publicKey!!.joinToString("") { "%02X".format(it) }
            },
        )
    }
}
