/*
 * Creates or edits a Meshtastic or MeshCore identity: its name, short name and private key. The
 * form (IdentityEditForm) writes into the MutableStates held here; they are seeded from the
 * stored identity once it loads, or with a fresh key for a new one. Save stores the identity
 * through IdentityEditViewModel and goes back; the export writes the form's values as JSON to a
 * file the user picks; delete asks first, then removes the identity and goes back.
 */
package chat.ramble.android.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.util.NodeNameLimits
import chat.ramble.viewmodel.IdentityEditViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/** A Meshtastic short name holds at most four characters. */
internal const val MESHTASTIC_SHORT_NAME_MAX = 4

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdentityEditScreen(
    identityId: String?,
    protocol: NodeProtocol,
    onBackClick: () -> Unit,
) {
    val vm: IdentityEditViewModel = koinInject { parametersOf(identityId, protocol) }
    DisposableEffect(vm) { IdentityEditScreenDisposable(vm) }
    val identityState = vm.identity.collectAsState()
    val nameState = remember { mutableStateOf("") }
    val shortNameState = remember { mutableStateOf("") }
    // A new identity starts with a generated key, so it can be saved at once.
    val privateKeyTextState = remember {
        mutableStateOf(if (identityId == null) vm.generatePrivateKeyText() else "")
    }
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    // The stored identity seeds the form once, when it has loaded.
    val seeded = remember { mutableStateOf(false) }
    LaunchedEffect(identityState.value) {
        val loaded = identityState.value ?: return@LaunchedEffect
        if (seeded.value) return@LaunchedEffect
        seeded.value = true
        nameState.value = loaded.name
        shortNameState.value = loaded.shortName
        privateKeyTextState.value = loaded.privateKeyDisplay
    }

    val context = LocalContext.current
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val json = vm.exportJson(nameState.value, shortNameState.value, privateKeyTextState.value)
        if (uri != null && json != null) {
            context.contentResolver.openOutputStream(uri)?.use { it.write(json.encodeToByteArray()) }
        }
    }

    val isMeshCore = protocol == NodeProtocol.MESHCORE
    val privateKeyValid = vm.isValidPrivateKeyText(privateKeyTextState.value)
    val canSave = nameState.value.isNotBlank() && privateKeyValid

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (identityId == null) "New identity" else "Edit identity") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            vm.save(nameState.value.trim(), shortNameState.value, privateKeyTextState.value) {
                                onBackClick()
                            }
                        },
                        enabled = canSave,
                    ) { Text("Save") }
                },
            )
        },
        content = { padding ->
            IdentityEditForm(
                nameMaxBytes = NodeNameLimits.maxNameBytes(protocol),
                protocol = protocol,
                isMeshCore = isMeshCore,
                privateKeyValid = privateKeyValid,
                exportLauncher = exportLauncher,
                canSave = canSave,
                identityId = identityId,
                nameState = nameState,
                shortNameState = shortNameState,
                privateKeyTextState = privateKeyTextState,
                identityState = identityState,
                showDeleteConfirmState = showDeleteConfirmState,
            )(padding)
        },
    )

    if (showDeleteConfirmState.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmState.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirmState.value = false
                    vm.delete { onBackClick() }
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmState.value = false }) { Text("Cancel") } },
            title = { Text("Delete identity?") },
            text = { Text("Nodes using it keep their key; only the saved copy here is removed.") },
        )
    }
}

/** A field with its label above it. */
@Composable
internal fun LabeledInlineField(label: String, field: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelMedium,
        )
        field()
    }
}

/** The line under the private key field: what the key must look like, or that it is valid. */
internal fun privateKeySupportingText(isMeshCore: Boolean, privateKeyValid: Boolean, privateKeyText: String): String =
    when {
        privateKeyValid -> "Valid key"
        privateKeyText.isEmpty() -> "Paste a key or generate one"
        isMeshCore -> "Needs ${IdentityEditViewModel.privateKeyTextLength(NodeProtocol.MESHCORE)} hex characters"
        else -> "Needs the Base64 of 32 bytes"
    }

/** The MeshCore node's address: the first four bytes of its public key, or null without one. */
internal val Identity.meshAddress: Int?
    get() = publicKey?.takeIf { it.size >= 4 }?.let {
        ((it[0].toInt() and 0xFF) shl 24) or ((it[1].toInt() and 0xFF) shl 16) or
            ((it[2].toInt() and 0xFF) shl 8) or (it[3].toInt() and 0xFF)
    }
