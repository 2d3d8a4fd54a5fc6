/*
 * Calls onCleared on the network list view model when its owning Compose DisposableEffect is
 * disposed.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import chat.ramble.viewmodel.NetworkListViewModel

class NetworksScreenListDisposal(
    private val vm: NetworkListViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.onCleared()
    }
}
