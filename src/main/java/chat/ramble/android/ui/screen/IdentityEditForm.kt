/*
 * Renders the identity edit form as a composable content lambda that takes the scaffold padding.
 * It shows a name field with a live byte counter, then either a short name field or a length hint
 * depending on isMeshCore, then a private key field with a generate button. Below those come a
 * read-only public identity card, an export button and, when identityId is set, a delete button.
 * All editable values live in MutableState objects supplied by the caller, so each field writes
 * straight into caller-owned state and recomposition redraws the form from it. Flags such as
 * privateKeyValid and canSave are only read here, never computed.
 */
package chat.ramble.android.ui.screen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.util.NodeNameLimits
import chat.ramble.viewmodel.IdentityEditViewModel

/**
 * Implements the composable function type; the caller's content lambda calls an instance through
 * its invoke with the scaffold padding. Plain constructor values are fixed per instance, while the
 * State fields carry the live data.
 */
internal class IdentityEditForm(
    private val nameMaxBytes: Int,
    private val protocol: NodeProtocol,
    private val isMeshCore: Boolean,
    private val privateKeyValid: Boolean,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val canSave: Boolean,
    private val identityId: String?,
    private val nameState: MutableState<String>,
    private val shortNameState: MutableState<String>,
    private val privateKeyTextState: MutableState<String>,
    private val identityState: State<Identity?>,
    private val showDeleteConfirmState: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        // Scaffold padding is applied before scrolling and the 16dp inset after it, so the inset
        // scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LabeledInlineField("Name") {
                // The budget is the bytes already used plus the bytes still free for the current
                // name, i.e. the total allowed. An edit that goes over is dropped whole rather
                // than truncated, so the field keeps its old text. For example, with 20 bytes used
                // and 12 remaining the budget is 32, and a paste that makes the name 34 bytes is
                // ignored. Bytes are counted in UTF-8, so one multi-byte character can be refused
                // even when few characters are shown.
                OutlinedTextField(
                    value = nameState.value,
                    onValueChange = { value: String ->
                        // Accept the edit only while it stays within the protocol's byte budget
                        val current = nameState.value
                        val budget = NodeNameLimits.utf8ByteLength(current) +
                            NodeNameLimits.nameBytesRemaining(current, protocol)
                        if (NodeNameLimits.utf8ByteLength(value) <= budget) nameState.value = value
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }
            // Both values come from the same state read, so the counter text and its colour always
            // agree.
            val bytesUsed = NodeNameLimits.utf8ByteLength(nameState.value)
            val bytesRemaining = NodeNameLimits.nameBytesRemaining(nameState.value, protocol)
            // The counter brightens from 0.6 to 0.9 alpha once no bytes remain, as at 32/32 bytes.
            Text(
                text = "$bytesUsed/$nameMaxBytes bytes",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (bytesRemaining == 0) 0.9f else 0.6f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelSmall
            )
            if (isMeshCore) {
                // This only warns; names longer than 23 bytes are still accepted up to the byte
                // budget and are not shortened here.
                if (NodeNameLimits.utf8ByteLength(nameState.value) > 23) {
                    Text(
                        text = "Names past 23 bytes are cut short in the advert when the node shares its location.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            } else {
                // Filtering runs before take, so rejected characters never count toward
                // MESHTASTIC_SHORT_NAME_MAX, and a long paste keeps only its first allowed
                // characters.
                LabeledInlineField("Short name") {
                    OutlinedTextField(
                        value = shortNameState.value,
                        onValueChange = { value: String ->
                            shortNameState.value = value
                                .filter { ch: Char -> NodeNameLimits.isAllowedShortNameChar(ch) }
                                .take(MESHTASTIC_SHORT_NAME_MAX)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Up to 4 letters/digits") },
                        singleLine = true,
                    )
                }
            }

            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "PRIVATE KEY",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelMedium,
                )
                // Keyed on protocol, so the handler is rebuilt when the protocol changes and
                // generates a key in the matching form; the new key replaces whatever was typed.
                val generate = remember(protocol) {
                    {
                        privateKeyTextState.value = IdentityEditViewModel.generatePrivateKeyText(protocol)
                    }
                }
                TextButton(onClick = generate) { Text("Generate new") }
            }
            // Every edit is trimmed, so spaces or newlines at the ends of a paste never reach the
            // state. The error colour appears only for a non-empty, invalid key, so an empty field
            // is not flagged. When isMeshCore is set, the field wraps to four lines to fit the
            // longer hex key.
            OutlinedTextField(
                value = privateKeyTextState.value,
                onValueChange = { value: String ->
                    privateKeyTextState.value = value.trim()
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                placeholder = {
                    Text(
                        if (isMeshCore) "64 hex chars (MeshCore private key)"
                        else "Base64 32-byte X25519 seed",
                    )
                },
                supportingText = {
                    Text(
                        privateKeySupportingText(
                            isMeshCore = isMeshCore,
                            privateKeyValid = privateKeyValid,
                            privateKeyText = privateKeyTextState.value,
                        ),
                    )
                },
                isError = privateKeyTextState.value.isNotEmpty() && !privateKeyValid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = !isMeshCore,
                maxLines = if (isMeshCore) 4 else 1,
            )

            // Reading the state once into a local lets the null check and the later uses see the
            // same value, and lets Kotlin smart-cast it.
            val identitySnapshot = identityState.value
            if (identitySnapshot != null) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                    ),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Public identity", style = MaterialTheme.typography.titleSmall)
                        if (isMeshCore) {
                            // take(64) caps the shown key at 64 characters.
                            Text(
                                "Pubkey: ${identitySnapshot.publicKeyDisplay.take(64)}",
                                style = MaterialTheme.typography.labelSmall,
                                fontFamily = FontFamily.Monospace,
                            )
                            // toUInt makes negative addresses print as unsigned hex, so -1 shows
                            // as 0xffffffff; no leading zeros are added.
                            identitySnapshot.meshAddress?.let { address: Int ->
                                Text(
                                    "Mesh address: 0x${address.toUInt().toString(16)}",
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        } else {
                            Text(
                                "X25519: ${identitySnapshot.publicKeyDisplay}",
                                style = MaterialTheme.typography.labelSmall,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
            // The name states are read at click time, not when the lambda is remembered, so the
            // suggested file name follows the latest edits. It uses the name when isMeshCore is
            // set and the short name otherwise, with "ramble" for a blank value. A short name
            // "AB12" gives identity-AB12.json. The trailing Unit makes the lambda return Unit, as
            // onClick expects.
            val exportClick = remember(isMeshCore, exportLauncher) {
                {
                    val keySlot: String = if (isMeshCore) nameState.value else shortNameState.value
                    val prefix: String = keySlot.ifBlank { "ramble" }
                    exportLauncher.launch("identity-$prefix.json")
                    Unit
                }
            }
            // The button is disabled while canSave is false.
            OutlinedButton(
                onClick = exportClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave,
            ) { Text("Export identity (JSON)") }

            // This button appears only for a non-null identityId; clicking it only raises the
            // confirmation flag and deletes nothing by itself.
            if (identityId != null) {
                val deleteColors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                )
                val deleteClick = remember {
                    {
                        showDeleteConfirmState.value = true
                        Unit
                    }
                }
                TextButton(
                    onClick = deleteClick,
                    modifier = Modifier.fillMaxWidth(),
                    colors = deleteColors,
                ) { Text("Delete identity") }
            }
        }
    }
}
