/*
 * Each collect subscribes to state anew and relays its isLoading flags through LoadingCollector,
 * in emission order.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LoadingFlow(
    private val state: Flow<RelayHistoryViewModel.RelayState>,
) : Flow<Boolean> {
    override suspend fun collect(loading: FlowCollector<Boolean>) {
        state.collect(LoadingCollector(loading))
    }
}
