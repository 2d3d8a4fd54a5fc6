/*
 * Lets a DisposableEffect clear the edit view model when the effect leaves composition.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import chat.ramble.viewmodel.AprsIdentityEditViewModel

class AprsIdentityEditDisposable(private val vm: AprsIdentityEditViewModel) : DisposableEffectResult {
    override fun dispose() = vm.onCleared()
}
