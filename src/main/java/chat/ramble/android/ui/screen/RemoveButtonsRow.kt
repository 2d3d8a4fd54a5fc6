/*
 * Lays out two centered, error-colored outlined buttons, and each one only sets a flag in a
 * MutableState owned by the caller. One button requests the purge dialog and the other requests
 * the remove confirmation. Nothing here deletes data or shows or closes a dialog. Whatever reads
 * those states must show the dialog and set the flag back to false. Otherwise a later click only
 * writes true to a value that is already true.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RemoveButtonsRow(
    private val showPurgeDialogDelegate: MutableState<Boolean>,
    private val showRemoveConfirmDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        var showPurgeDialog by showPurgeDialogDelegate
        var showRemoveConfirm by showRemoveConfirmDelegate
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = { showPurgeDialog = true },
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                ),
            ) { RemoveButtonRemoveLabel() }
            OutlinedButton(
                onClick = { showRemoveConfirm = true },
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                ),
            ) { RemoveButtonForgetLabel() }
        }
    }
}

@Composable
private fun RemoveButtonRemoveLabel() {
    // The icon, spacer and text are emitted into the button's horizontal content row, so they line
    // up side by side. The null contentDescription leaves the text as the only accessible label.
    Icon(
        imageVector = Icons.Default.Delete, contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text("Purge all messages")
}

@Composable
private fun RemoveButtonForgetLabel() {
    Icon(
        imageVector = Icons.Default.Delete, contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text("Remove contact")
}
