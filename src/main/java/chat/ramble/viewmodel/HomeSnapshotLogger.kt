/*
 * Writes one debug event per delivered home snapshot, carrying the switch timer's summary labelled
 * with the network name.
 */
package chat.ramble.viewmodel

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager

/** Logs the switch timer summary when a [NetworkHomeViewModel.HomeSnapshot] arrives. */
internal class HomeSnapshotLogger(
    private val viewModel: NetworkHomeViewModel,
    private val timer: SwitchTimer,
    private val id: String,
) : (NetworkHomeViewModel.HomeSnapshot) -> Unit {
    override fun invoke(s: NetworkHomeViewModel.HomeSnapshot) {
        // The label falls back to the id when the snapshot holds no network, which happens
        // whenever no network in the list matched the id.
        viewModel.debugLog.log(
            "",
            "",
            DebugLogEntry.Direction.EVENT,
            timer.summary("Home data for ${s.network?.name ?: id}"),
        )
    }
}
