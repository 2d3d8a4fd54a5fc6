/*
 * Turns each upstream value, treated as a nullable Message, into its full list of path receptions
 * and forwards that list downstream.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Message
import chat.ramble.domain.model.PathReception
import chat.ramble.domain.model.allPathReceptions
import kotlinx.coroutines.flow.FlowCollector

internal class PathReceptionFlowCollector<T>(
    private val collector: FlowCollector<List<PathReception>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null value is not skipped; it emits an empty list.
        val receptions = (value as Message?)?.allPathReceptions() ?: emptyList()
        collector.emit(receptions)
    }
}
