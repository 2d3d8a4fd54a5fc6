/*
 * Shows a new-message button only while the view model reports at least one network, and opens a
 * dialog where the user types a station callsign and, if several networks exist, picks one. The
 * same injected view model is passed from the button to the dialog, which checks the callsign with
 * it and then starts the conversation in a coroutine. `is_showing` belongs to the button: the
 * dialog clears it through `onDismiss`, or through `onOpen` just before the contact id reaches the
 * caller.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.viewmodel.AprsNewMessageViewModel
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun AprsNewMessageButton(onOpenDm: (contactId: String) -> Unit) {
    val model: AprsNewMessageViewModel = koinInject()
    val networks by model.networks.collectAsStateWithLifecycle()
    val is_showing = remember { mutableStateOf(false) }
    // The `isEmpty` check reads the collected state, so the button appears once a network arrives.
    // If the list empties while the dialog is open, the dialog disappears but `is_showing` stays
    // true, so the dialog reappears when networks return.
    if (networks.isEmpty()) return

    IconButton(onClick = { is_showing.value = true }) {
        Icon(
            imageVector = Icons.Filled.ChatBubbleOutline,
            contentDescription = "New APRS message",
        )
    }

    if (is_showing.value) {
        AprsNewMessageDialog(
            model = model,
            onDismiss = { is_showing.value = false },
            onOpen = { contactId ->
                is_showing.value = false
                onOpenDm(contactId)
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AprsNewMessageDialog(
    model: AprsNewMessageViewModel,
    onDismiss: () -> Unit,
    onOpen: (contactId: String) -> Unit,
) {
    val networks by model.networks.collectAsStateWithLifecycle()
    // Set once, when the dialog first composes, because `remember` has no key. The button shows
    // nothing when the list is empty, so this normally starts as the first network's id. Later
    // changes to the list do not reset it.
    val network_id = remember { mutableStateOf(networks.firstOrNull()?.id ?: "") }
    val callsign = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Local validation runs first. A non-null message is shown under the field and the network
    // call is skipped.
    fun submit() {
        if (loading.value) return
        val validation = model.validationError(callsign.value)
        if (validation != null) {
            error.value = validation
            return
        }
        // Setting `loading` disables the confirm button until the coroutine finishes. The
        // coroutine uses the dialog's remembered scope, so it is cancelled if the dialog leaves
        // composition.
        loading.value = true
        scope.launch {
            val result = model.start(network_id.value, callsign.value)
            loading.value = false
            // A non-null contact id means success. Otherwise the result's error is shown, or a
            // fallback message if that is null too.
            val contact_id = result.contactId
            if (contact_id != null) {
                onOpen(contact_id)
            } else {
                error.value = result.error ?: "Could not open the conversation."
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { submit() },
                enabled = !loading.value,
            ) { Text("Open conversation") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) { Text("Cancel") }
        },
        title = { Text("New APRS message") },
        text = {
            Column {
                // Each edit is uppercased, so typing "w1aw" stores "W1AW". Each edit also clears
                // the error, so an old message disappears as soon as the user changes the text.
                OutlinedTextField(
                    value = callsign.value,
                    onValueChange = {
                        callsign.value = it.uppercase()
                        error.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Station") },
                    placeholder = { Text("e.g. W1AW") },
                    supportingText = {
                        val message = error.value
                        if (message != null) Text(message) else Text("Use the callsign exactly.")
                    },
                    isError = error.value != null,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        imeAction = ImeAction.Go,
                    ),
                    keyboardActions = KeyboardActions(onGo = { submit() }),
                    singleLine = true,
                )
                // The picker appears only with two or more networks. With exactly one,
                // `network_id` stays on that network, and the user never sees a choice.
                if (networks.size > 1) {
                    ExposedDropdownMenuBox(
                        expanded = expanded.value,
                        onExpandedChange = { expanded.value = it },
                    ) {
                        OutlinedTextField(
                            value = networks.firstOrNull { it.id == network_id.value }?.name ?: "",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Via") },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
                            },
                            modifier = Modifier
                                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                                .fillMaxWidth(),
                        )
                        ExposedDropdownMenu(
                            expanded = expanded.value,
                            onDismissRequest = { expanded.value = false },
                        ) {
                            // Choosing an entry stores its id, which `submit` passes to `start`,
                            // and collapses the menu.
                            networks.forEach { network ->
                                DropdownMenuItem(
                                    text = { Text(network.name) },
                                    onClick = {
                                        network_id.value = network.id
                                        expanded.value = false
                                    },
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
