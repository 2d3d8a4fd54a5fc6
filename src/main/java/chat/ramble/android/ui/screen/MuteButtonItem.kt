/*
 * Renders a full-width outlined button that toggles the mute flag of the contact held in a Compose
 * State and sends the new value to ContactDetailViewModel.setMuted. Because invoke reads the
 * contact from that State, the label recomposes whenever the view model publishes a changed
 * contact.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact
import chat.ramble.viewmodel.ContactDetailViewModel

internal class MuteButtonItem(
    private val vm: ContactDetailViewModel,
    private val contactDelegate: State<Contact?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val contact by contactDelegate
        // A null contact counts as unmuted, so a click in that case asks to mute.
        val isMuted = contact?.isMuted ?: false
        OutlinedButton(
            onClick = { vm.setMuted(!isMuted) },
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp),
        ) { MuteButtonLabel(isMuted) }
    }
}

@Composable
private fun MuteButtonLabel(isMuted: Boolean) {
    Text(if (isMuted) "Unmute contact" else "Mute contact")
}
