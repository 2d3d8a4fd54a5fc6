/*
 * Rebuilds the connected state of a multinode session whenever its slots or device status, or the
 * stored networks or nodes, change, and publishes it to the view model.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.multinode.MultiNodeSession
import kotlinx.coroutines.flow.combine

private class DeviceConnectionCollector(
    private val session: MultiNodeSession,
    private val viewModel: MultiNodeViewModel,
) {
    suspend fun collect() {
        // Nothing is published until all four flows have emitted at least once; after that, any
        // single emission recomputes the item.
        combine(
            session.slots,
            session.deviceStatus,
            viewModel.networkRepository.observeAll(),
            viewModel.nodeRepository.observeAll(),
        ) { slots, status, allNetworks, allNodes ->
            viewModel.item(session, slots, status, allNetworks, allNodes)
        }.collect { devConn ->
            viewModel._state.value = MultiNodeViewModel.State.Connected(devConn)
        }
    }
}
