/*
 * Renders the repeater picker dialog's body as a title, then either a hint when no contacts are
 * given or a scrollable list of rows, then a Back button. Picking and dismissing are passed
 * straight to the caller's callbacks, and no state is held here.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact

/**
 * Body of the repeater picker dialog: lazily lists the known repeaters,
 * one row each, and ends with a button that calls [onDismiss].
 */
@Composable
internal fun RepeaterPickerContent(
    contacts: List<Contact>,
    onPick: (Contact) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
    ) {
        Text(
            "Pick Repeater",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        // An empty list shows a hint instead, so the dialog never shows a blank gap between title
        // and button.
        if (contacts.isEmpty()) {
            Text(
                "No repeaters known yet. They appear here once the node hears their adverts.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Capping the height at 320dp makes long lists scroll inside the dialog while the Back
            // button stays in view below.
            LazyColumn(
                modifier =
                    Modifier
                        .heightIn(max = 320.dp)
                        .fillMaxWidth(),
            ) {
                // Keying rows by id keeps each row's identity stable when the list changes, so
                // contact ids must be unique, since Compose rejects duplicate keys.
                items(contacts, key = { it.id }) { contact ->
                    RepeaterPickerRow(contact, onPick)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("Back") }
        }
    }
}
