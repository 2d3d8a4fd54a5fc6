/*
 * Renders a text button that asks the view model to resend the message by id. It then clears the
 * caller's message state to null, in that order.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import chat.ramble.domain.model.Message
import chat.ramble.viewmodel.ChatViewModel

@Composable
internal fun ResendButton(
    model: ChatViewModel,
    message: Message,
    state: MutableState<Message?>,
) = TextButton(
    onClick = {
        model.resendMessage(message.id)
        state.value = null
    },
    content = { ResendLabel() },
)
