/*
 * Passes each stored string, possibly null, through MeshCoreDmRetryPolicy.fromStorage and emits
 * the resulting policy's storageValue, so downstream sees the round-tripped string rather than the
 * raw input.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.MeshCoreDmRetryPolicy

class NodeSettingsRetryPolicyKeyCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(
        MeshCoreDmRetryPolicy.fromStorage(value as String?).storageValue
    )
    }
}
