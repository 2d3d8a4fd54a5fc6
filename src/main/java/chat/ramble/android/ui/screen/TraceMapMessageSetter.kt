/*
 * Stores the captured message in traceMapMessage so that UI observing that state can show its
 * trace map.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.Message

internal class TraceMapMessageSetter(
    private val msg: Message,
    private val traceMapMessage: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        traceMapMessage.value = msg
    }
}
