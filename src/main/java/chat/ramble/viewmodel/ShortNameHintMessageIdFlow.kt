/*
 * Turns each short-name hint decision into a message id: a Claim emits its messageId, any other
 * decision emits null, so there is one value per decision.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShortNameHintMessageIdFlow(
    private val source: Flow<ChatViewModel.ShortNameHintDecision>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect { decision ->
            collector.emit((decision as? ChatViewModel.ShortNameHintDecision.Claim)?.messageId)
        }
    }
}
