/*
 * Turns a flow of network lists into a flow of ID-to-name maps, and each collect subscribes to
 * source through NetworkNamesCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkNamesFlow(
    private val source: Flow<List<Network>>,
) : Flow<Map<String, String>> {

    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        source.collect(NetworkNamesCollector(collector))
    }
}
