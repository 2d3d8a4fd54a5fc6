/*
 * Each collection sends every source emission through MeshcoreIdentitiesByPublicKeyHexCollector,
 * yielding one fresh map per source list and keeping no state between emissions.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Identity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the MeshCore-protocol [Identity] rows that have a public key by the uppercase hex (no `0x`
 * prefix) of that key, once per emission.
 */
internal class MeshcoreIdentitiesByPublicKeyHex(
    private val source: Flow<List<Identity>>,
) : Flow<Map<String, Identity>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Identity>>) {
        source.collect(MeshcoreIdentitiesByPublicKeyHexCollector(collector))
    }
}
