/*
 * Lets a DisposableEffect call the contact detail view model's onCleared when the effect leaves
 * composition or restarts.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import chat.ramble.viewmodel.ContactDetailViewModel

internal class ContactDetailDisposable(
    private val vm: ContactDetailViewModel,
) : DisposableEffectResult {
    override fun dispose() = vm.onCleared()
}
