/*
 * Ties the view model's onCleared to a Compose disposable effect, so leaving composition clears
 * the view model.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import chat.ramble.viewmodel.IdentityEditViewModel

class IdentityEditScreenDisposable(
    private val vm: IdentityEditViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.onCleared()
    }
}
