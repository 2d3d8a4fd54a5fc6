/*
 * Forwards only the isLoading flag of each RelayState emission; other values make the cast throw.
 */
package chat.ramble.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class LoadingCollector<T>(
    private val loading: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        loading.emit((value as RelayHistoryViewModel.RelayState).isLoading)
    }
}
