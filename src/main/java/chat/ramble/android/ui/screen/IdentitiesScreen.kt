/*
 * Shows the saved identities from an IdentityListViewModel and routes a tap on each card according
 * to whether a nodeId was given. Identity lists, the current and key identity ids, share contacts
 * and used APRS SSIDs all come from the view-model's flows. Local mutable state flags decide which
 * overlay is drawn: the protocol chooser, the APRS SSID picker with its caller sheet, the
 * confirm-and-apply dialog, the apply-error dialog, or the contact share sheet. New identities are
 * created through the view-model, and its callback then opens the editor. IdentityPickerCard draws
 * one row and passes card, edit and share taps back up.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.component.ContactShareSheet
import chat.ramble.android.ui.component.truncatedMiddle
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.meshCoreShortName
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.ContactShareLink
import chat.ramble.viewmodel.IdentityListViewModel
import chat.ramble.viewmodel.SettingsViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * Lists every saved identity.
 *
 * Two modes share this screen:
 *  - **Pick mode** (nodeId provided): tapping a card passes it to
 *    [onStage], or, without one, asks to apply it to the node.
 *  - **Manage mode** (no nodeId): tapping a card opens the editor for
 *    that identity.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdentitiesScreen(
    nodeId: String?,
    protocol: NodeProtocol?,
    onBack: () -> Unit,
    onEditIdentity: (identityId: String, protocol: NodeProtocol) -> Unit,
    /**
     * Stages a picked identity in pick mode. When null, picking a card
     * asks to apply the identity to the node instead.
     */
    onStage: ((identityId: String) -> Unit)? = null,
) {
    // The view-model is resolved through Koin with nodeId and protocol as definition parameters,
    // in that order. Its definition must accept them positionally, and either may be null.
    val model: IdentityListViewModel = koinInject { parametersOf(nodeId, protocol) }
    // Release the view-model's resources when the screen leaves.
    DisposableEffect(model) {
        // onDispose runs when this screen leaves composition. It also runs if a different model
        // instance replaces the key, and then the old instance is the one released.
        onDispose { model.onCleared() }
    }
    // These flows are collected only while the lifecycle is at least started, and each new value
    // recomposes the screen. currentIdentityId is compared against every card's id to pick the one
    // drawn as selected.
    val identities by model.identities.collectAsStateWithLifecycle()
    val currentIdentityId by model.currentIdentityId.collectAsStateWithLifecycle()
    // Identity whose key the connected MeshCore node runs; applying it
    // again only renames the node.
    val keyIdentityId by model.keyIdentityId.collectAsStateWithLifecycle()
    // Identity awaiting confirmation in the apply-on-tap flow — tapping
    // a card stages it, the confirmation sheet applies it.
    val pendingApply = remember { mutableStateOf<Identity?>(null) }
    // Per-identity contact cards to share, and the one being shared.
    val shareContacts by model.shareContacts.collectAsStateWithLifecycle()
    // This is set by a card's share button and cleared only by the share sheet's dismiss callback.
    val sharing = remember { mutableStateOf<Contact?>(null) }
    // Set when applying an identity to the node fails.
    val applyError = remember { mutableStateOf<String?>(null) }
    // Shows the protocol chooser when creating an identity without a
    // protocol.
    val pendingNewProtocol = remember { mutableStateOf(false) }
    // The add-an-APRS-station flow: the user picks the station's SSID.
    val pickingAprsSsid = remember { mutableStateOf(false) }
    // The settings view-model is injected without parameters. Its licensed-protocols flag only
    // gates the APRS button in the protocol chooser.
    val settings: SettingsViewModel = koinInject()
    // When the screen's own protocol is APRS, startNewIdentity goes straight to the SSID picker
    // and never checks this flag.
    val licensedEnabled by settings.licensedProtocolsEnabled.collectAsStateWithLifecycle()

    // The share sheet is drawn only when ContactShareLink can build a link for the contact. When
    // forContact returns null, the let block exits and nothing is shown for this state.
    sharing.value?.let { contact ->
        ContactShareSheet(
            contact = contact,
            url = ContactShareLink.forContact(contact) ?: return@let,
            onDismiss = { sharing.value = null },
        )
    }

    // No protocol asks which network first; APRS picks an SSID; any
    // other protocol creates the identity and opens its editor.
    fun startNewIdentity() {
        // Examples: a null protocol opens the chooser, and APRS opens the SSID picker. MESHTASTIC
        // or MESHCORE creates the identity at once, and the creation callback opens the editor
        // with the screen's protocol, not the created identity's.
        when (protocol) {
            null -> pendingNewProtocol.value = true
            NodeProtocol.APRS -> pickingAprsSsid.value = true
            else -> model.createNewIdentity(protocol) { created ->
                onEditIdentity(created.id, protocol)
            }
        }
    }

    // The title depends only on nodeId, so a screen opened with a protocol but no node still reads
    // "Identities".
    val title = if (nodeId != null) "Choose Identity" else "Identities"
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = {
                        startNewIdentity()
                    }) { Icon(Icons.Default.Add, contentDescription = "New identity") }
                },
            )
        },
    ) { padding ->
        if (identities.isEmpty()) {
            // This empty state replaces the list whenever the identities flow holds no entries.
            // Its button goes through the same startNewIdentity branching as the top bar's add
            // action.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The else branch covers both a null protocol and MESHTASTIC, so both share the
                // Meshtastic-oriented copy.
                Text(
                    when (protocol) {
                        NodeProtocol.APRS -> "No APRS identities yet. " +
                            "Create one for each station you operate: your callsign plus " +
                            "an SSID."
                        NodeProtocol.MESHCORE -> "No MeshCore identities saved yet. " +
                            "Create one here, or save a connected node's key from Manage Node."
                        // No protocol: generic empty-state copy.
                        else -> "No identities saved yet. " +
                            "Connecting a Meshtastic node will record its identity here automatically."
                    },
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                Button(onClick = {
                    startNewIdentity()
                }) { Text("New Identity") }
            }
        } else {
            // The Scaffold padding is applied outside the scroll and the 12dp padding inside it,
            // so the inner padding scrolls with the cards. Every card is composed at once because
            // this is a plain Column, not a lazy list.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Cards appear in the order the identities flow emits them.
                identities.forEach { identity ->
                    val selected = identity.id == currentIdentityId
                    // onShare is non-null only when shareContacts has an entry for this identity's
                    // id. That is why the share icon appears on some cards and not others.
                    IdentityPickerCard(
                        identity = identity,
                        selected = selected,
                        onClick = {
                            when {
                                // Pick mode: stage the identity when the
                                // caller can, otherwise confirm and apply.
                                nodeId != null -> {
                                    // Pick mode with a staging callback hands the id back without
                                    // touching the node. Without one, the identity becomes
                                    // pendingApply, which draws the confirm dialog further down.
                                    if (onStage != null) {
                                        onStage(identity.id)
                                    } else {
                                        // The dialog confirms against this captured Identity
                                        // object. A later change to the identities list does not
                                        // alter what is applied.
                                        pendingApply.value = identity
                                    }
                                }
                                else -> onEditIdentity(identity.id, identity.protocol)
                            }
                        },
                        onEdit = { onEditIdentity(identity.id, identity.protocol) },
                        onShare = shareContacts[identity.id]?.let { contact -> { sharing.value = contact } },
                    )
                }
            }
        }
    }

    // Protocol chooser for creating an identity without a protocol.
    // APRS is offered only with Licensed protocols enabled.
    if (pendingNewProtocol.value) {
        // Meshtastic sits in the confirm slot, while the dismiss slot holds a Row with APRS and
        // MeshCore. Every button first clears pendingNewProtocol so the chooser closes before
        // creation starts.
        AlertDialog(
            onDismissRequest = { pendingNewProtocol.value = false },
            confirmButton = {
                TextButton(onClick = {
                    pendingNewProtocol.value = false
                    model.createNewIdentity(NodeProtocol.MESHTASTIC) { created ->
                        onEditIdentity(created.id, NodeProtocol.MESHTASTIC)
                    }
                }) { Text("Meshtastic") }
            },
            dismissButton = {
                Row {
                    // With licensed protocols off, only Meshtastic and MeshCore can be chosen
                    // here.
                    if (licensedEnabled) {
                        // APRS does not create anything yet. It hands over to the SSID picker,
                        // which owns the rest of that flow.
                        TextButton(onClick = {
                            pendingNewProtocol.value = false
                            pickingAprsSsid.value = true
                        }) { Text("Amateur Radio (APRS)") }
                    }
                    // The creation callback opens the editor with MESHCORE passed explicitly,
                    // since the screen's protocol is null on this path.
                    TextButton(onClick = {
                        pendingNewProtocol.value = false
                        model.createNewIdentity(NodeProtocol.MESHCORE) { created ->
                            onEditIdentity(created.id, NodeProtocol.MESHCORE)
                        }
                    }) { Text("MeshCore") }
                }
            },
            title = { Text("What kind of identity should this be for?") },
            text = {
                Text(
                    "Most people only need one. You probably don't need more " +
                        "than one MeshCore identity.",
                )
            },
        )
    }

    // SSID picker for the add-an-APRS-station flow. SSIDs already in use
    // can't be picked again.
    if (pickingAprsSsid.value) {
        // This flow is collected only while the SSID picker is showing.
        val usedAprsSsids by model.usedAprsSsids.collectAsStateWithLifecycle()
        // Which SSID is about to be added — drives the caller-builder
        // step. Reset when the builder confirms or closes.
        val pendingSsid = remember { mutableStateOf<String?>(null) }
        // The confirm slot is left empty because choosing happens through the SSID buttons below.
        // pendingSsid is remembered inside this if block, so it is dropped when the picker closes
        // and starts as null on reopening.
        AlertDialog(
            onDismissRequest = { pickingAprsSsid.value = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { pickingAprsSsid.value = false }) { Text("Cancel") }
            },
            title = { Text("Add an APRS station") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "Each station is an SSID under your callsign. Pick one to " +
                            "send as; it becomes an empty identity you fill in.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    )
                    Spacer(Modifier.height(4.dp))
                    // The range 0..15 is inclusive, giving sixteen buttons labelled "-0" to "-15".
                    // If usedAprsSsids contains 9, the "-9" button is disabled and labelled as
                    // already in use.
                    for (ssid in 0..15) {
                        val used = ssid in usedAprsSsids
                        // A tap stores the SSID as a string, for example 7 becomes "7". The caller
                        // sheet then opens inside the dialog's text slot. On build, both the sheet
                        // and the picker are closed before createAprsIdentity runs, and its
                        // callback opens the editor with the new id.
                        TextButton(
                            enabled = !used,
                            onClick = {
                                pendingSsid.value = ssid.toString()
                            },
                        ) {
                            Text(
                                if (used) {
                                    "-$ssid — already in use"
                                } else {
                                    "-$ssid"
                                },
                            )
                        }
                    }
                }

                // Caller builder, shown once an SSID is picked; building
                // creates the identity and opens its editor.
                pendingSsid.value?.let { ssid ->
                    AprsCallerSheet(
                        selectedSsid = ssid,
                        onDismiss = { pendingSsid.value = null },
                        onBuild = { builtName ->
                            pendingSsid.value = null
                            pickingAprsSsid.value = false
                            model.createAprsIdentity(ssid.toInt()) { created, error ->
                                if (created != null) onEditIdentity(created.id, NodeProtocol.APRS) else applyError.value = error
                            }
                        },
                    )
                }
            },
        )
    }

    // Confirm-and-apply dialog for pick mode without [onStage]. Spells
    // out exactly what changes, then applies.
    pendingApply.value?.let { pending ->
        val meshcoreRenameOnly = pending.protocol == NodeProtocol.MESHCORE &&
            pending.id == keyIdentityId
        // There are three outcomes. APRS only switches the sending name, a MeshCore identity
        // matching keyIdentityId only renames the node, and any other identity replaces the node's
        // key. Confirming clears pendingApply before calling the view-model, so the dialog closes
        // whatever the result.
        AlertDialog(
            onDismissRequest = { pendingApply.value = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingApply.value = null
                    if (nodeId != null) {
                        // The nodeId check only satisfies Kotlin's null-safety. pendingApply is
                        // set only when nodeId is non-null. Any message passed to the callback
                        // opens the error dialog below.
                        model.applyIdentityToNode(nodeId, pending.id) { error ->
                            applyError.value = error
                        }
                    }
                }) {
                    Text(
                        when {
                            // APRS is tested first, so an APRS identity never gets the rename
                            // label. meshcoreRenameOnly already requires MESHCORE.
                            pending.protocol == NodeProtocol.APRS -> "Change to ${pending.name}"
                            meshcoreRenameOnly -> "Rename node"
                            else -> "Apply and reboot"
                        },
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingApply.value = null }) { Text("Cancel") }
            },
            title = {
                Text(
                    when {
                        // These branches must stay in this order. If the plain MESHCORE test came
                        // before meshcoreRenameOnly, an identity whose key the node already runs
                        // would be shown the key-replacement warning.
                        pending.protocol == NodeProtocol.APRS -> "Send as ${pending.name}?"
                        meshcoreRenameOnly -> "Rename node?"
                        pending.protocol == NodeProtocol.MESHCORE -> "Replace this node's identity?"
                        else -> "Apply identity?"
                    },
                )
            },
            text = {
                Text(
                    when {
                        // The body text follows the same branch order as the title and button, so
                        // all three always describe the same outcome.
                        pending.protocol == NodeProtocol.APRS ->
                            "This APRS network will send as ${pending.name}. " +
                                "Nothing is written to the TNC."
                        meshcoreRenameOnly ->
                            "The node will advertise as \"${pending.name}\". " +
                                "Its key is unchanged, so contacts keep working."
                        pending.protocol == NodeProtocol.MESHCORE ->
                            "The node's private key will be replaced with this identity's. " +
                                "Other nodes will see it as a new contact and have to " +
                                "discover it again, and the node's stored contacts will " +
                                "have their encryption re-derived."
                        else ->
                            "The connected node will be reconfigured with the name " +
                                "\"${pending.name}\" (${pending.shortName}). The node's " +
                                "private key will be replaced and its public key will be " +
                                "regenerated by the firmware."
                    },
                )
            },
        )
    }

    // The error dialog stays until dismissed or acknowledged with OK, and both clear applyError.
    applyError.value?.let { error ->
        AlertDialog(
            onDismissRequest = { applyError.value = null },
            confirmButton = {
                TextButton(onClick = { applyError.value = null }) { Text("OK") }
            },
            title = { Text("Couldn't apply") },
            text = { Text(error) },
        )
    }
}

/**
 * Draws one identity as a bordered, clickable card. It shows a short-name badge, the name, a
 * truncated public key, an optional share icon and an Edit button.
 */
@Composable
private fun IdentityPickerCard(
    identity: Identity,
    selected: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onShare: (() -> Unit)? = null,
) {
    // The selected card gets a 3dp primary border, and all others get a 0.5dp outline at 40%
    // opacity.
    val borderColor = if (selected) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
    val borderWidth = if (selected) 3.dp else 0.5.dp
    // clickable covers the whole card. The Share and Edit buttons inside consume their own taps,
    // so those never reach onClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(borderWidth, borderColor, MaterialTheme.shapes.medium)
            .clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.secondaryContainer)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                // For MeshCore, the badge text is derived from the name by meshCoreShortName, and
                // a null result shows "??". Other protocols use the stored shortName. Since
                // ifEmpty is used there, a shortName made only of spaces is shown as it is.
                Text(
                    if (identity.protocol == NodeProtocol.MESHCORE) {
                        meshCoreShortName(identity.name) ?: "??"
                    } else {
                        identity.shortName.ifEmpty { "??" }
                    },
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // A blank name is shown as an italic "(no name)". The selected card's name is bold
                // instead of semibold.
                Text(
                    identity.name.ifBlank { "(no name)" },
                    style = MaterialTheme.typography.bodyMedium,
                    fontStyle = if (identity.name.isBlank()) FontStyle.Italic else FontStyle.Normal,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                )
                // The placeholder "no public key yet" is 17 characters long, so it also passes
                // through truncatedMiddle, keeping 6 characters each side.
                Text(
                    // Middle-truncated so both ends of the key stay visible.
                    identity.publicKeyDisplay.ifEmpty { "no public key yet" }.truncatedMiddle(keepEachSide = 6),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontFamily = FontFamily.Monospace,
                )
            }
            // Share this identity's contact card, when one exists.
            if (onShare != null) {
                // The lambda built by the parent already captures the matching Contact, so the tap
                // only needs to call it.
                IconButton(onClick = onShare) {
                    Icon(
                        Icons.Default.Share,
                        contentDescription = "Share contact card",
                        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    )
                }
            }
            // Edit always calls onEdit, which opens the editor even in pick mode. A card tap there
            // would instead stage or apply the identity.
            TextButton(
                onClick = onEdit,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) { Text("Edit") }
        }
    }
}
