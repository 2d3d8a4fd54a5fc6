/*
 * Renders a full-width outlined button that toggles whether the contact identified by contactId is
 * blocked and reports each change to ContactListViewModel.setBlocked. The blocked flag lives in a
 * MutableState owned by the caller, and the button flips that flag itself. The connected flag only
 * decides whether the button is enabled.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.viewmodel.ContactListViewModel

internal class BlockButtonItem(
    private val contactListVm: ContactListViewModel,
    private val contactId: String,
    private val isConnectedDelegate: State<Boolean>,
    private val isBlockedDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val isConnected by isConnectedDelegate
        var isBlocked by isBlockedDelegate
        OutlinedButton(
            onClick = {
                isBlocked = !isBlocked
                contactListVm.setBlocked(contactId, isBlocked)
            },
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp),
            enabled = isConnected,
            colors = if (isBlocked) {
                // While the contact is blocked the button uses default colors. The error color
                // below marks the action that blocks.
                ButtonDefaults.outlinedButtonColors()
            } else {
                ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
            },
        ) { Text(if (isBlocked) "Unignore node" else "Ignore node") }
    }
}
