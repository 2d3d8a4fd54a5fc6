/*
 * Asks the user to confirm removing contacts, with a checkbox to keep favorites. The caller owns
 * both the visibility flag and the checkbox state. Confirming passes the checkbox's current value
 * to onRemoveContacts and then clears the flag, while Cancel or dismissing outside only clears the
 * flag.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

/**
 * preserveFavoritesState is never reset here, so the checkbox reopens with whatever the user last
 * chose while the caller keeps that state.
 */
@Composable
internal fun RemoveContactsConfirmDialog(
    onRemoveContacts: (preserveFavorites: Boolean) -> Unit,
    showRemoveContactsConfirmState: MutableState<Boolean>,
    preserveFavoritesState: MutableState<Boolean>,
) {
    AlertDialog(
        onDismissRequest = { showRemoveContactsConfirmState.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    onRemoveContacts(preserveFavoritesState.value)
                    showRemoveContactsConfirmState.value = false
                },
            ) {
                Text("Remove")
            }
        },
        dismissButton = {
            TextButton(onClick = { showRemoveContactsConfirmState.value = false }) {
                Text("Cancel")
            }
        },
        title = { Text("Remove contacts?") },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = preserveFavoritesState.value,
                    onCheckedChange = { preserveFavoritesState.value = it },
                )
                Text("Keep favorites")
            }
        },
    )
}
