/*
 * One repeater in the repeater picker: its summary row, picking the contact on tap.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact

@Composable
internal fun RepeaterPickerRow(contact: Contact, onPick: (Contact) -> Unit) {
    ContactSummaryRow(
        contact = contact,
        primary = contact.displayName,
        secondary = "!${contact.hexUserId}",
        modifier = Modifier.padding(horizontal = 4.dp),
        onClick = { onPick(contact) },
    )
}
