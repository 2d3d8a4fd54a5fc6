/*
 * A bottom sheet that adds a contact from a pasted share link (Meshtastic, MeshCore or aprs.fi).
 * Add checks the link through AddContactViewModel.preview: a link that is not a contact link shows
 * the view model's message under the field. A contact whose key differs from one already stored at
 * its address asks before the key is replaced. A stored contact is handed to onCreated; the caller
 * closes the sheet.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact
import chat.ramble.viewmodel.AddContactViewModel
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The link, error, busy and keyConflict values live in remember, so they last only while the sheet
 * is composed; opening the sheet again starts with an empty link and no error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddContactSheet(
    onDismiss: () -> Unit,
    onCreated: (Contact) -> Unit,
) {
    val vm = koinInject<AddContactViewModel>()
    // Coroutines started from this scope are cancelled when the sheet leaves composition, so a
    // preview or add still running at that point never reaches onCreated or resets busy.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var link by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // busy disables Add while a preview or store runs. Each way a run ends sets it back to false:
    // a preview error, a key conflict that opens the dialog, or the finally block in store.
    var busy by remember { mutableStateOf(false) }
    // Set while the user is asked whether a changed key may replace the stored one.
    var keyConflict by remember { mutableStateOf<Pair<Contact, Contact>?>(null) }

    // Both the plain Add path and the Replace confirmation end here. vm.add returns the contact as
    // stored, and that value goes to onCreated. Only an IllegalStateException is caught, and its
    // message becomes the field error; any other exception propagates out of the coroutine. The
    // finally block clears busy after success and failure alike.
    fun store(contact: Contact, replaceKey: Boolean) {
        scope.launch {
            try {
                onCreated(vm.add(contact, replaceKey))
            } catch (e: IllegalStateException) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Add contact", style = MaterialTheme.typography.titleLarge)
            Text(
                "Paste a contact link someone shared with you. Adding it only stores the contact on this phone.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each edit clears the error, so a message never stays next to a link it no longer
            // describes.
            OutlinedTextField(
                value = link,
                onValueChange = {
                    link = it
                    error = null
                },
                label = { Text("Contact link") },
                isError = error != null,
                supportingText = error?.let { message -> { Text(message) } },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Paste replaces the whole field and clears the error; when the clipboard has no
                // text, both stay unchanged.
                OutlinedButton(onClick = {
                    clipboard.getText()?.text?.let {
                        link = it
                        error = null
                    }
                }) { Text("Paste") }
                // busy is set before the coroutine launches, so a second tap during a running
                // preview finds Add already disabled.
                Button(
                    enabled = link.isNotBlank() && !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            // The link is trimmed first, so leading or trailing whitespace from a
                            // paste does not reach preview.
                            val preview = vm.preview(link.trim())
                            val contact = preview.contact
                            // There are three outcomes: no contact shows the preview's error, a
                            // changed key opens the confirmation dialog and waits, and otherwise
                            // the contact is stored without replacing a key. In that last case
                            // busy stays true until store's finally block clears it.
                            when {
                                contact == null -> {
                                    error = preview.error
                                    busy = false
                                }
                                preview.keyChangedFrom != null -> {
                                    keyConflict = contact to preview.keyChangedFrom
                                    busy = false
                                }
                                else -> store(contact, replaceKey = false)
                            }
                        }
                    },
                ) { Text("Add") }
            }
        }
    }

    // Dismissing the dialog or pressing Cancel only clears keyConflict and stores nothing. Replace
    // clears the dialog, sets busy again and stores the new contact with replaceKey = true.
    keyConflict?.let { (contact, existing) ->
        AlertDialog(
            onDismissRequest = { keyConflict = null },
            title = { Text("Different key") },
            text = {
                Text(
                    "${contact.displayName} has a different key than ${existing.displayName}, which is " +
                        "already stored at this address. Replace the stored key?",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    keyConflict = null
                    busy = true
                    store(contact, replaceKey = true)
                }) { Text("Replace") }
            },
            dismissButton = { TextButton(onClick = { keyConflict = null }) { Text("Cancel") } },
        )
    }
}
