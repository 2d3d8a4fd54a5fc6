/*
 * Stores each emitted ConnectPrompt in a Compose MutableState, where only the most recent emission
 * is kept.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import chat.ramble.viewmodel.ConnectPrompt
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectPromptCollector(
    private val connectPrompt: MutableState<ConnectPrompt?>,
) : FlowCollector<ConnectPrompt> {
    override suspend fun emit(value: ConnectPrompt) {
        connectPrompt.value = value
    }
}
