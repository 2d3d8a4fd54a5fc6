/*
 * Renders the settings screen as one scrolling column. Its state comes from view model and
 * debug-log flows, collected with lifecycle awareness, plus local remembered flags that decide
 * which dialog is open. User actions leave the screen either as view model calls or through the
 * navigation callbacks. All dialogs sit at the end of the column and are composed only while their
 * flag or result value is set. Backup export takes two steps: the view model builds JSON, which is
 * parked in pendingExportJson before the system create-document picker opens, and the picker
 * result writes it out. Import reads the chosen file into a string, hands it to the view model,
 * and shows its result in a summary dialog.
 */
package chat.ramble.android.ui.screen

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.backup.BackupImportResult
import chat.ramble.backup.BackupSection
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.Callsign
import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.domain.preferences.AffordanceHints
import chat.ramble.notification.EmojiHistoryManager
import chat.ramble.viewmodel.SettingsViewModel
import org.koin.compose.koinInject

/**
 * Gives the checkbox label for each backup section in the export picker. The when covers every
 * enum entry with no else branch, so a new BackupSection entry will not compile until it gets a
 * label here.
 */
private val BackupSection.label: String
    get() =
        when (this) {
            BackupSection.NODES -> "Nodes (your devices)"
            BackupSection.NETWORKS -> "Networks"
            BackupSection.CONTACTS -> "Contacts"
            BackupSection.INFRASTRUCTURE -> "Infrastructure"
        }

/**
 * The four callbacks are the only ways out of this screen: going back, opening the network or
 * identity list for a given protocol, and onResetComplete, which runs only after a full reset has
 * finished and emoji history has been cleared.
 */
@Suppress("CyclomaticComplexMethod", "LongMethod", "LongParameterList")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onNavigateToNetworks: (NodeProtocol) -> Unit,
    onNavigateToIdentities: (NodeProtocol) -> Unit,
    onResetComplete: () -> Unit,
) {
    // Dependencies are injected through Koin inside the composable, so callers supply only
    // navigation callbacks.
    val debugLogManager: DebugLogManager = koinInject()
    val viewModel: SettingsViewModel = koinInject()
    val emojiHistoryManager: EmojiHistoryManager = koinInject()
    val affordanceHints: AffordanceHints = koinInject()
    var showResetHintsConfirm by remember { mutableStateOf(false) }
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so these
    // values update again once the screen resumes.
    val isDebugEnabled by debugLogManager.enabled.collectAsStateWithLifecycle()
    val meshtasticNetworks by viewModel.meshtasticNetworks.collectAsStateWithLifecycle()
    val meshcoreNetworks by viewModel.meshcoreNetworks.collectAsStateWithLifecycle()
    val aprsNetworks by viewModel.aprsNetworks.collectAsStateWithLifecycle()
    val identities by viewModel.identities.collectAsStateWithLifecycle()
    val staleContactCount by viewModel.staleContactCount.collectAsStateWithLifecycle()
    val orphanNodeCount by viewModel.orphanNodeCount.collectAsStateWithLifecycle()
    val temperatureUnit by viewModel.temperatureUnit.collectAsStateWithLifecycle()
    val distanceUnit by viewModel.distanceUnit.collectAsStateWithLifecycle()
    val isResetting by viewModel.isResetting.collectAsStateWithLifecycle()
    val licensedProtocolsEnabled by viewModel.licensedProtocolsEnabled.collectAsStateWithLifecycle()
    val experimentalFeaturesEnabled by viewModel.experimentalFeaturesEnabled.collectAsStateWithLifecycle()
    val callsign by viewModel.callsign.collectAsStateWithLifecycle()
    // The enable switch and the Callsign row both set this one flag, so both open the same
    // callsign dialog.
    var showCallsignPrompt by remember { mutableStateOf(false) }

    // Keyed on Unit, so the stale-contact and orphan-node counts are refreshed once when the
    // screen enters composition, not on every recomposition. The new numbers arrive through
    // staleContactCount and orphanNodeCount.
    LaunchedEffect(Unit) {
        viewModel.refreshPurgeCounts()
    }

    var showPurgeContactsConfirm by remember { mutableStateOf(false) }
    var showPurgeNodesConfirm by remember { mutableStateOf(false) }
    var showResetConfirm by remember { mutableStateOf(false) }
    // A non-null value shows the import summary dialog, and setting it back to null closes that
    // dialog.
    var importResult by remember { mutableStateOf<BackupImportResult?>(null) }
    var showExportPicker by remember { mutableStateOf(false) }
    // Holds the sections chosen in the export picker, starting with every entry selected.
    var exportSections by remember { mutableStateOf(BackupSection.entries.toSet()) }
    var isGeneratingExport by remember { mutableStateOf(false) }
    // Carries the generated JSON from the exportBackup callback to the create-document result,
    // because that launcher hands back only a URI. It is held by the view model, which outlives a
    // screen recreated while the picker is open, and not in saved state, which a large backup
    // would overflow.
    var pendingExportJson by viewModel::pendingExportJson
    val context = LocalContext.current

    // Writes the prepared backup JSON to the document the user picked
    val exportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            val json = pendingExportJson
            // Cleared before anything is written, so a later picker result cannot write old data.
            // When the user cancels, uri is null and the JSON is dropped.
            pendingExportJson = null
            if (uri != null && json != null) {
                // If openOutputStream returns null, nothing is written. use closes the stream
                // after the write, and toByteArray encodes the string as UTF-8.
                context.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
            }
        }

    // Reads the whole picked file into memory and passes the text to importBackup. The callback
    // stores the result in importResult, which opens the summary dialog.
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // decodeToString reads the bytes as UTF-8, and a null stream skips the import
                // without any message.
                val json = context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
                if (json != null) {
                    viewModel.importBackup(json) { result ->
                        importResult = result
                    }
                }
            }
        }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Each protocol section passes its NodeProtocol to the navigation callbacks, so the
            // destination screens know which protocol to list.
            Text("Meshtastic", style = MaterialTheme.typography.titleSmall)

            ListItem(
                headlineContent = { Text("Networks") },
                supportingContent = { Text(networkSummary(meshtasticNetworks)) },
                modifier = Modifier.clickable { onNavigateToNetworks(NodeProtocol.MESHTASTIC) },
            )

            HorizontalDivider()

            // identitySummary filters the one shared identities list by protocol, so the same list
            // feeds every section's Identities row.
            ListItem(
                headlineContent = { Text("Identities") },
                supportingContent = { Text(identitySummary(identities, NodeProtocol.MESHTASTIC)) },
                modifier = Modifier.clickable { onNavigateToIdentities(NodeProtocol.MESHTASTIC) },
            )

            Spacer(Modifier.height(8.dp))

            Text("MeshCore", style = MaterialTheme.typography.titleSmall)

            ListItem(
                headlineContent = { Text("Networks") },
                supportingContent = { Text(networkSummary(meshcoreNetworks)) },
                modifier = Modifier.clickable { onNavigateToNetworks(NodeProtocol.MESHCORE) },
            )

            HorizontalDivider()

            ListItem(
                headlineContent = { Text("Identities") },
                supportingContent = { Text(identitySummary(identities, NodeProtocol.MESHCORE)) },
                modifier = Modifier.clickable { onNavigateToIdentities(NodeProtocol.MESHCORE) },
            )

            Spacer(Modifier.height(8.dp))

            // The whole licensed protocols block, including its explanation text, is composed only
            // while experimental features are on. Turning them off hides the block but leaves
            // licensedProtocolsEnabled unchanged.
            if (experimentalFeaturesEnabled) {
                Text("Licensed protocols", style = MaterialTheme.typography.titleSmall)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Enable licensed protocols", style = MaterialTheme.typography.bodyMedium)
                    // Switching on does not change any state directly. It only opens the callsign
                    // dialog, and enableLicensedProtocols runs once a callsign is saved there. The
                    // switch always shows what licensedProtocolsEnabled emits. Switching off calls
                    // disableLicensedProtocols at once, with no confirmation.
                    Switch(
                        checked = licensedProtocolsEnabled,
                        onCheckedChange = { enabled ->
                            if (enabled) {
                                showCallsignPrompt = true
                            } else {
                                viewModel.disableLicensedProtocols()
                            }
                        },
                    )
                }

                // The Callsign row and the APRS Networks and Identities rows appear only after
                // licensed protocols are enabled.
                if (licensedProtocolsEnabled) {
                    ListItem(
                        headlineContent = { Text("Callsign") },
                        trailingContent = { Text(callsign) },
                        modifier = Modifier.clickable { showCallsignPrompt = true },
                    )

                    HorizontalDivider()

                    ListItem(
                        headlineContent = { Text("Networks") },
                        supportingContent = { Text(networkSummary(aprsNetworks)) },
                        modifier = Modifier.clickable { onNavigateToNetworks(NodeProtocol.APRS) },
                    )

                    HorizontalDivider()

                    ListItem(
                        headlineContent = { Text("Identities") },
                        supportingContent = { Text(identitySummary(identities, NodeProtocol.APRS)) },
                        modifier = Modifier.clickable { onNavigateToIdentities(NodeProtocol.APRS) },
                    )
                }

                Text(
                    "Amateur radio protocols. You need a valid amateur radio license to transmit, and every transmission carries your callsign.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                Spacer(Modifier.height(16.dp))
            }

            Text("Maintenance", style = MaterialTheme.typography.titleSmall)

            // When the count is zero the row is dimmed to 0.38 alpha and cannot be clicked. The
            // text changes with the count: 1 gives "1 stale contact", and 0 or 3 give "0 stale
            // contacts" or "3 stale contacts".
            ListItem(
                headlineContent = { Text("Purge stale contacts") },
                supportingContent = {
                    Text("$staleContactCount stale ${pluralize(staleContactCount, "contact")}")
                },
                modifier =
                    Modifier
                        .alpha(if (staleContactCount > 0) 1f else 0.38f)
                        .clickable(enabled = staleContactCount > 0) {
                            showPurgeContactsConfirm = true
                        },
            )

            HorizontalDivider()

            // Uses the same dimming and enabling rule as the stale-contacts row, driven by
            // orphanNodeCount.
            ListItem(
                headlineContent = { Text("Purge orphan nodes") },
                supportingContent = {
                    Text("$orphanNodeCount orphan ${pluralize(orphanNodeCount, "node")}")
                },
                modifier =
                    Modifier
                        .alpha(if (orphanNodeCount > 0) 1f else 0.38f)
                        .clickable(enabled = orphanNodeCount > 0) {
                            showPurgeNodesConfirm = true
                        },
            )

            Spacer(Modifier.height(16.dp))

            Text("Backup", style = MaterialTheme.typography.titleSmall)

            ListItem(
                headlineContent = { Text("Export backup") },
                supportingContent = { Text("Save your data to a file") },
                modifier =
                    Modifier.clickable {
                        // Every section is selected again each time the picker opens, so a section
                        // left out of a previous export is included by default.
                        exportSections = BackupSection.entries.toSet()
                        showExportPicker = true
                    },
            )

            HorizontalDivider()

            ListItem(
                headlineContent = { Text("Import backup") },
                supportingContent = { Text("Restore data from a backup file") },
                modifier =
                    Modifier.clickable {
                        // OpenDocument takes an array of MIME types, so the system picker offers
                        // only JSON documents.
                        importLauncher.launch(arrayOf("application/json"))
                    },
            )

            Spacer(Modifier.height(16.dp))

            Text(
                "Units",
                style = MaterialTheme.typography.titleSmall,
            )

            // Adds one radio row per enum entry. Both the row and the radio call
            // setTemperatureUnit. The selection comes from the temperatureUnit flow, so it changes
            // only after the view model emits the new unit.
            TemperatureUnit.entries.forEach { unit ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { viewModel.setTemperatureUnit(unit) }
                            .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    RadioButton(
                        selected = temperatureUnit == unit,
                        onClick = { viewModel.setTemperatureUnit(unit) },
                    )
                    Text(
                        "${unit.label} (${unit.symbol})",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            // Uses the same row-and-radio pattern for distance units, with the selection taken
            // from the distanceUnit flow.
            DistanceUnit.entries.forEach { unit ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { viewModel.setDistanceUnit(unit) }
                            .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    RadioButton(
                        selected = distanceUnit == unit,
                        onClick = { viewModel.setDistanceUnit(unit) },
                    )
                    Text(
                        "${unit.label} (${unit.symbol})",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            Text(
                "How readings and distances are displayed. Telemetry is received and stored in Celsius either way.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(16.dp))

            Text("Developer", style = MaterialTheme.typography.titleSmall)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Debug Log", style = MaterialTheme.typography.bodyMedium)
                // Writes straight to DebugLogManager, and the switch position comes back through
                // its enabled flow.
                Switch(
                    checked = isDebugEnabled,
                    onCheckedChange = { debugLogManager.setEnabled(it) },
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Experimental features", style = MaterialTheme.typography.bodyMedium)
                // This toggle also controls whether the licensed protocols block above is
                // composed.
                Switch(
                    checked = experimentalFeaturesEnabled,
                    onCheckedChange = { viewModel.setExperimentalFeaturesEnabled(it) },
                )
            }

            Text(
                "Experimental features adds licensed protocols and multi-node. Turning it off hides them. Networks and nodes you already added stay.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(16.dp))

            Text("About", style = MaterialTheme.typography.titleSmall)

            // remember with no keys means the package lookup runs once while the screen stays in
            // composition, not on every recomposition.
            val packageInfo =
                remember { context.packageManager.getPackageInfo(context.packageName, 0) }
            // versionName can be null, and in that case a dash is shown.
            val versionName = packageInfo.versionName ?: "—"
            // longVersionCode exists from API 28 (P) onward. Older devices fall back to the
            // deprecated int versionCode, widened to Long so both branches have the same type.
            val versionCode =
                if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.P
                ) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Version", style = MaterialTheme.typography.bodyMedium)
                // Shows the version name followed by the numeric code in parentheses. For example,
                // version name 1.4 with code 17 starts as "1.4 (17)".
                Text(
                    "$versionName ($versionCode) · 00f12ac6",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(8.dp))

            val uriHandler = LocalUriHandler.current
            // The whole surface is clickable and opens the project page through the platform URI
            // handler from LocalUriHandler.
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { uriHandler.openUri("https://homepage.example") },
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Text(
                    "Project website",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Only opens a confirmation. Hints are reset in that dialog through
            // affordanceHints.resetAll.
            ListItem(
                headlineContent = { Text("Reset hints") },
                supportingContent = { Text("Show the usage hints again") },
                modifier = Modifier.clickable { showResetHintsConfirm = true },
            )

            Spacer(Modifier.height(16.dp))

            Text(
                "Reset",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.error,
            )

            // While isResetting is true the row is dimmed and disabled, so a second reset cannot
            // start while one is running.
            ListItem(
                headlineContent = { Text("Reset all data") },
                supportingContent = { Text("Delete everything and start over") },
                modifier =
                    Modifier
                        .alpha(if (isResetting) 0.38f else 1f)
                        .clickable(enabled = !isResetting) { showResetConfirm = true },
            )

            // AlertDialog draws in its own dialog window, so placing these dialogs inside the
            // Column does not change the column's layout.
            if (showCallsignPrompt) {
                // onSave returns the view model's answer to enableLicensedProtocols.
                // CallsignDialog closes only when that answer is null, so any other value keeps
                // the dialog open.
                CallsignDialog(
                    initialCallsign = callsign,
                    onSave = { viewModel.enableLicensedProtocols(it) },
                    onDismiss = { showCallsignPrompt = false },
                )
            }

            if (showPurgeContactsConfirm) {
                // Purge is enabled only while the count is above zero, so it greys out if a
                // refresh drops the count to zero while the dialog is open. The dialog closes
                // right after purgeStaleContacts is called and does not wait for it to finish.
                AlertDialog(
                    onDismissRequest = { showPurgeContactsConfirm = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                viewModel.purgeStaleContacts()
                                showPurgeContactsConfirm = false
                            },
                            enabled = staleContactCount > 0,
                        ) {
                            Text("Purge")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showPurgeContactsConfirm = false }) { Text("Cancel") }
                    },
                    title = { Text("Purge stale contacts?") },
                    text = {
                        Text("$staleContactCount stale ${pluralize(staleContactCount, "contact")} will be removed.")
                    },
                )
            }

            if (showPurgeNodesConfirm) {
                // Follows the same confirm-then-close pattern as the contacts dialog, using
                // orphanNodeCount and purgeOrphanNodes.
                AlertDialog(
                    onDismissRequest = { showPurgeNodesConfirm = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                viewModel.purgeOrphanNodes()
                                showPurgeNodesConfirm = false
                            },
                            enabled = orphanNodeCount > 0,
                        ) {
                            Text("Purge")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showPurgeNodesConfirm = false }) { Text("Cancel") }
                    },
                    title = { Text("Purge orphan nodes?") },
                    text = {
                        Text("$orphanNodeCount orphan ${pluralize(orphanNodeCount, "node")} will be removed.")
                    },
                )
            }

            // Confirming calls affordanceHints.resetAll directly, without going through the view
            // model.
            if (showResetHintsConfirm) {
                AlertDialog(
                    onDismissRequest = { showResetHintsConfirm = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                affordanceHints.resetAll()
                                showResetHintsConfirm = false
                            },
                        ) {
                            Text("Reset")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showResetHintsConfirm = false }) { Text("Cancel") }
                    },
                    title = { Text("Reset hints?") },
                    text = { Text("All usage hints will be shown again.") },
                )
            }

            // The flag is cleared before resetAppData, so the dialog closes at once. The
            // completion lambda clears emoji history and then calls onResetComplete, in that
            // order.
            if (showResetConfirm) {
                AlertDialog(
                    onDismissRequest = { showResetConfirm = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                showResetConfirm = false
                                viewModel.resetAppData {
                                    emojiHistoryManager.clear()
                                    onResetComplete()
                                }
                            },
                        ) {
                            Text("Reset", color = MaterialTheme.colorScheme.error)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showResetConfirm = false }) { Text("Cancel") }
                    },
                    title = { Text("Reset all data?") },
                    text = { Text("This deletes all networks, nodes, contacts and messages. This cannot be undone.") },
                )
            }

            // While isGeneratingExport is true, the export is locked in: the dialog cannot be
            // dismissed by a back press or an outside tap, and Cancel, Export and the section
            // checkboxes are all disabled. This keeps the selection from changing while the view
            // model builds the JSON.
            if (showExportPicker) {
                AlertDialog(
                    onDismissRequest = {
                        if (!isGeneratingExport) {
                            showExportPicker = false
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                isGeneratingExport = true
                                viewModel.exportBackup(exportSections) { json ->
                                    pendingExportJson = json
                                    // The JSON is stored before the picker launches because the
                                    // launcher's result callback reads it from pendingExportJson.
                                    // The picker suggests backup.json as the file name, and Export
                                    // stays disabled while no section is selected.
                                    isGeneratingExport = false
                                    showExportPicker = false
                                    exportLauncher.launch("backup.json")
                                }
                            },
                            enabled = !isGeneratingExport && exportSections.isNotEmpty(),
                        ) {
                            Text("Export")
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { showExportPicker = false },
                            enabled = !isGeneratingExport,
                        ) {
                            Text("Cancel")
                        }
                    },
                    title = { Text("Export backup") },
                    text = {
                        Column {
                            // A row click builds a new set by adding or removing the section.
                            // Assigning a new set rather than changing the old one is what
                            // triggers recomposition of the checkboxes.
                            BackupSection.entries.forEach { section ->
                                Row(
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .clickable(enabled = !isGeneratingExport) {
                                                exportSections =
                                                    if (section in exportSections) {
                                                        exportSections - section
                                                    } else {
                                                        exportSections + section
                                                    }
                                            },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // onCheckedChange is null, so the checkbox only shows the
                                    // state and the row handles the click.
                                    Checkbox(
                                        checked = section in exportSections,
                                        onCheckedChange = null,
                                        enabled = !isGeneratingExport,
                                    )
                                    Text(section.label)
                                }
                            }
                        }
                    },
                )
            }

            // Tapping OK or dismissing the dialog sets importResult back to null, which removes
            // the dialog.
            importResult?.let { result ->
                AlertDialog(
                    onDismissRequest = { importResult = null },
                    confirmButton = {
                        TextButton(onClick = { importResult = null }) {
                            Text("OK")
                        }
                    },
                    title = { Text("Import complete") },
                    text = {
                        Column {
                            // The result words its own summary, for example "Imported 2 networks,
                            // 1 node and 5 contacts.", or the error of a failed import.
                            Text(result.summary)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Keeps the typed callsign in local state seeded from initialCallsign and checks it with
 * Callsign.validationError on every recomposition. Both the Save button and the keyboard Done
 * action go through save(), so the dialog closes only when onSave returns null.
 */
@Composable
private fun CallsignDialog(
    initialCallsign: String,
    onSave: (callsign: String) -> String?,
    onDismiss: () -> Unit,
) {
    // remember has no key, so if initialCallsign changes while the dialog is open, the typed text
    // is not reset.
    var callsign by remember { mutableStateOf(initialCallsign) }
    // Recomputed from the current text on each recomposition, and a null result means the callsign
    // is valid.
    val validationError = Callsign.validationError(callsign)

    // Closes the dialog only when the callsign was accepted
    fun save() {
        // A non-null result from onSave leaves the dialog open so the user can correct the
        // callsign.
        if (onSave(callsign) == null) {
            onDismiss()
        }
    }

    // Save is enabled only while validationError is null. The Done key also calls save(), and in
    // that path onSave decides whether the dialog closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { save() }, enabled = validationError == null) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Your callsign") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every edit is upper-cased before it is stored, so the state always holds
                // uppercase text whatever the keyboard sends. The keyboard options also ask for
                // capitals and ASCII input.
                OutlinedTextField(
                    value = callsign,
                    onValueChange = { callsign = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle =
                        LocalTextStyle.current.copy(
                            fontFamily = FontFamily.Monospace,
                        ),
                    label = { Text("Callsign") },
                    supportingText = {
                        if (validationError != null && callsign.isNotEmpty()) {
                            // The error text and error colour stay hidden while the field is
                            // empty, so an empty field is not shown in red when the dialog opens,
                            // even though Save may still be disabled.
                            Text(validationError)
                        }
                    },
                    isError = validationError != null && callsign.isNotEmpty(),
                    keyboardOptions =
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Done,
                        ),
                    keyboardActions = KeyboardActions(onDone = { save() }),
                )
                Text(
                    "Your own callsign, without an SSID. Ramble cannot check your license. Only enter a callsign you are licensed to use.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/**
 * Adds "s" unless the count is exactly 1, so 0 gives "nodes", 1 gives "node" and 2 gives "nodes".
 */
private fun pluralize(
    count: Int,
    singular: String,
): String = if (count == 1) singular else "${singular}s"

/**
 * Joins the networks' display labels with commas, for example "Home, Club". An empty list gives a
 * placeholder instead of an empty string.
 */
private fun networkSummary(networks: List<Network>): String {
    if (networks.isEmpty()) return "None saved yet"
    return networks.map { it.displayLabel }.joinToString(", ")
}

/**
 * Lists only identities of the given protocol. Meshtastic shows each short name, with "??" when it
 * is empty. MeshCore and APRS show the full name, with "(no name)" when it is blank.
 */
private fun identitySummary(
    identities: List<Identity>,
    protocol: NodeProtocol,
): String {
    val filtered = identities.filter { it.protocol == protocol }
    if (filtered.isEmpty()) return "None saved yet"
    return filtered.map {
        when (protocol) {
            // ifEmpty replaces only an empty short name, so a short name made only of spaces is
            // shown as it is.
            NodeProtocol.MESHTASTIC -> it.shortName.ifEmpty { "??" }
            // ifBlank also treats names made only of whitespace as missing and replaces them with
            // the placeholder.
            NodeProtocol.MESHCORE, NodeProtocol.APRS -> it.name.ifBlank { "(no name)" }
        }
    }.joinToString(", ")
}
