/*
 * When the owning effect leaves composition, dispose calls the view model's onCleared.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import chat.ramble.viewmodel.IdentityListViewModel

class IdentitiesScreenDisposableEffect(
    private val vm: IdentityListViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.onCleared()
    }
}
