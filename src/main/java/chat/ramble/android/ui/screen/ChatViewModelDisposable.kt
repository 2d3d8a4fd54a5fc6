/*
 * Returned from a DisposableEffect so that disposing the effect calls the chat view model's
 * onCleared.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import chat.ramble.viewmodel.ChatViewModel

internal class ChatViewModelDisposable(
    private val vm: ChatViewModel,
) : DisposableEffectResult {
    override fun dispose() = vm.onCleared()
}
