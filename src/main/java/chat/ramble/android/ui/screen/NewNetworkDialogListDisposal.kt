/*
 * Calls onCleared on the network list view model when the dialog's DisposableEffect is disposed by
 * Compose.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import chat.ramble.viewmodel.NetworkListViewModel

class NewNetworkDialogListDisposal(
    private val vm: NetworkListViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.onCleared()
    }
}
