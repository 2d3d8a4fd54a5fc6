/*
 * Forwards each network list downstream as its matching network or null.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Network
import kotlinx.coroutines.flow.FlowCollector

class NetworkByIdCollector(
    private val collector: FlowCollector<Network?>,
    private val id: String,
) : FlowCollector<List<Network>> {
    override suspend fun emit(value: List<Network>) {
        // firstOrNull takes the earliest match, so later duplicates are ignored; an empty list
        // emits null.
        collector.emit(value.firstOrNull { it.id == id })
    }
}
