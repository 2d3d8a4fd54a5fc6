/*
 * Shows why a key conflict needs a choice and gives one button per option. Tapping a button drops
 * the pending choice held in the caller's state, then passes the message id and that option's
 * contact id to the view model's useKeyAndResend.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import chat.ramble.viewmodel.ChatViewModel
import chat.ramble.viewmodel.KeyConflictChoice

@Composable
internal fun ConflictChoiceContent(
    choice: KeyConflictChoice,
    model: ChatViewModel,
    state: MutableState<KeyConflictChoice?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Ramble holds two different keys for this address. " +
                "Your node uses the one you pick for every DM to it, " +
                "and the message is sent again. A key from someone " +
                "else can name a friend's node: check with them " +
                "if you are not sure.",
        )
        // Buttons appear in the order of choice.options. An empty list leaves only the explanation
        // text and nothing to pick.
        choice.options.forEach { option ->
            TextButton(
                onClick = {
                    state.value = null
                    model.useKeyAndResend(choice.messageId, option.contactId)
                },
            ) {
                OptionLabel(option)
            }
        }
    }
}
