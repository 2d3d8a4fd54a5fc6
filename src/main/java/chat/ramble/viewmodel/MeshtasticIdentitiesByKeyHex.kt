/*
 * Each collection sends every source emission through MeshtasticIdentitiesByKeyHexCollector, which
 * builds one fresh keyed map per list and keeps nothing between emissions.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Identity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the Meshtastic-protocol [Identity] rows of each emission by the uppercase hex (no `0x`
 * prefix) of their private key.
 */
internal class MeshtasticIdentitiesByKeyHex(
    private val source: Flow<List<Identity>>,
) : Flow<Map<String, Identity>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Identity>>) {
        source.collect(MeshtasticIdentitiesByKeyHexCollector(collector))
    }
}
