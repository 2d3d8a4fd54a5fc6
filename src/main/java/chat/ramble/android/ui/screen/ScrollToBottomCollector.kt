/*
 * Collects a boolean flow and reports reaching the bottom to the view model. It does so only when
 * a value is true and the initial scroll already happened.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState

import chat.ramble.viewmodel.ChatViewModel

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollToBottomCollector(
    private val vm: ChatViewModel,
    private val didInitialScroll: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A true value that arrives before the initial scroll is dropped, not kept for later.
        if (value && didInitialScroll.value) vm.scrolledToBottom()
    }
}
