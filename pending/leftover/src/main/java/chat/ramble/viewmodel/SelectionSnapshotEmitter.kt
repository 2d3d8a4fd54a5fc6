/*
 * Turns one selection into home snapshots. An unresolved selection, or one with no network, yields
 * a single LOADING or EMPTY value. Otherwise the five per-network sources are combined into
 * snapshots. One SwitchTimer is shared by all of them: each source marks its label once on its
 * first value, and the first combined snapshot goes to onFirstSnapshot.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.repository.AppStateKeys
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Emits the home snapshot for [selection]: LOADING while the selection is unresolved, EMPTY when no
 * network is selected, otherwise the combined per-network state, with each source timed on the
 * switch timer.
 */
internal suspend fun FlowCollector<NetworkHomeViewModel.HomeSnapshot>.emitSelectionSnapshot(
    selection: ActiveSelectionStore.Selection,
    viewModel: NetworkHomeViewModel,
    chrome: ChannelListViewModel,
) {
    if (!selection.resolved) {
        emitAll(flowOf(NetworkHomeViewModel.HomeSnapshot.LOADING))
        return
    }
    val networkId = selection.networkId
    if (networkId == null) {
        emitAll(flowOf(NetworkHomeViewModel.HomeSnapshot.EMPTY))
        return
    }

    // The switch start time only applies when the last selection was for this network.
    val switchedTo = viewModel.activeSelectionStore.lastSelection
        ?.takeIf { it.first == networkId }
        ?.second
    // SwitchTimer receives null when the recorded last selection belongs to another network or
    // there is none.
    val timer = SwitchTimer(switchedTo)

    // combine emits nothing until all five sources have produced a value, so onFirst sees a
    // snapshot only after network, channels, nodes, banner and order have all arrived.
    // distinctUntilChanged drops repeats caused by changes to other networks. A stored order
    // "a,,b" becomes ["a","b"], and a missing one becomes an empty list.
    val perNetwork =
        combine(
                viewModel.networkRepository.observeAll()
                    .map { networks -> networks.firstOrNull { it.id == networkId } }
                    .distinctUntilChanged()
                    .timed(timer, "network"),
                chrome.unifiedChannels
                    .map { items -> items.filter { it.networkId == networkId } }
                    .distinctUntilChanged()
                    .timed(timer, "channels"),
                viewModel.nodeStateFor(networkId).timed(timer, "nodes"),
                viewModel.bannerFor(networkId, timer).timed(timer, "banner"),
                viewModel.appStateRepository
                    .observe(AppStateKeys.channelOrder(networkId))
                    .map { raw -> raw?.split(',')?.filter { it.isNotEmpty() }.orEmpty() }
                    .distinctUntilChanged()
                    .timed(timer, "order"),
            ) { network, channels, nodes, banner, order ->
                NetworkHomeViewModel.HomeSnapshot(networkId, network, channels, nodes, banner, order)
            }
            .timed(
                timer,
                null,
                onFirst = { snapshot -> viewModel.onFirstSnapshot(timer, networkId, snapshot) },
            )

    emitAll(perNetwork)
}
