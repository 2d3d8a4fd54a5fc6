/*
 * Writes each emitted ContactRoutePrompt into a Compose MutableState, so the latest prompt
 * replaces the previous one and readers of that state recompose.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import chat.ramble.viewmodel.ContactRoutePrompt
import kotlinx.coroutines.flow.FlowCollector

internal class RoutePromptCollector(
    private val routePrompt: MutableState<ContactRoutePrompt?>,
) : FlowCollector<ContactRoutePrompt> {
    override suspend fun emit(value: ContactRoutePrompt) {
        routePrompt.value = value
    }
}
