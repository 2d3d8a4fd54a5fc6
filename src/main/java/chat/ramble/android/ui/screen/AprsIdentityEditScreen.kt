/*
 * Builds the editor screen for one APRS identity, using a view model that Koin resolves with
 * identityId as its parameter. Every editable field lives in local Compose state, and that state
 * is filled only once, from the first non-null station the view model emits. Later emissions
 * therefore never overwrite what the user has changed. Save checks only that a symbol is picked,
 * then passes all local values and onBack to model.save. The view model is closed when the screen
 * leaves composition.
 */
package chat.ramble.android.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.component.MapPickerSheet
import chat.ramble.android.ui.util.imageVector
import chat.ramble.domain.model.AprsBeaconMode
import chat.ramble.domain.model.AprsStation
import chat.ramble.protocol.aprs.AprsSymbol
import chat.ramble.viewmodel.AprsIdentityEditViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * The editor for one APRS identity's data: SSID, symbol, position source, beacon settings and NOGATE.
 * Callsign is display-only here; it is set in Settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AprsIdentityEditScreen(identityId: String, onBack: () -> Unit) {
    // The identity id is handed to the view model's factory through parametersOf, so each
    // identityId gets a model built for it.
    val model: AprsIdentityEditViewModel = koinInject { parametersOf(identityId) }
    // onDispose runs when this composable leaves composition or when model changes, so close is
    // called once for each model instance.
    DisposableEffect(model) {
        onDispose { model.onCleared() }
    }
    // Both flows are collected with lifecycle awareness; station stays null until the identity has
    // loaded.
    val station by model.station.collectAsStateWithLifecycle()
    val taken by model.takenSsids.collectAsStateWithLifecycle()

    // These are placeholder defaults until the prefill below runs, for example ambiguity 2 and
    // interval 0, and they are what the form shows meanwhile.
    var ssid by remember { mutableStateOf(0) }
    var symbol by remember { mutableStateOf<AprsSymbol?>(null) }
    var noGate by remember { mutableStateOf(false) }
    var beaconMode by remember { mutableStateOf(AprsBeaconMode.OFF) }
    var fixedLatE7 by remember { mutableStateOf<Int?>(null) }
    var fixedLonE7 by remember { mutableStateOf<Int?>(null) }
    var ambiguity by remember { mutableStateOf(2) }
    var intervalS by remember { mutableStateOf(0) }
    var showMapPicker by remember { mutableStateOf(false) }
    // The result callback is empty, so a denied location permission does not change the chosen
    // beacon mode.
    val locationLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { }
    // loaded is the one-shot gate for the prefill; it survives recomposition because it is
    // remembered.
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Prefill the editor state once the identity streams in; do not clobber user edits.
    LaunchedEffect(station) {
        // A null station returns before loaded is set, so the prefill waits for the first real
        // emission instead of locking in defaults.
        val current = station ?: return@LaunchedEffect
        if (loaded) return@LaunchedEffect
        loaded = true
        ssid = current.station.ssid
        symbol = current.station.symbol
        noGate = current.station.noGate
        beaconMode = current.station.beaconMode
        fixedLatE7 = current.station.fixedLatE7
        fixedLonE7 = current.station.fixedLonE7
        ambiguity = current.station.ambiguity
        // A stored null interval becomes 0 in the editor, and 0 is what save then receives.
        intervalS = current.station.beaconIntervalS ?: 0
    }

    // The E7 integers are divided by 1e7 to give degrees, so 515000000 opens the map at 51.5. The
    // lat and lon from onConfirm are stored straight into the E7 fields, and its third argument is
    // ignored.
    if (showMapPicker) {
        MapPickerSheet(
            initialLatitude = fixedLatE7?.let { it / 1e7 },
            initialLongitude = fixedLonE7?.let { it / 1e7 },
            onSave = { lat, lon, _ -> fixedLatE7 = lat; fixedLonE7 = lon; showMapPicker = false },
            onDismiss = { showMapPicker = false },
        )
    }

    // "N0CALL" is shown whenever the station or its address has not loaded.
    val callsignOnly = station?.address?.call ?: "N0CALL"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("APRS identity") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    TextButton(
                        onClick = {
                            val symbolValue = symbol
                            if (symbolValue == null) {
                                // A missing symbol is the only check made here; every other field
                                // goes to save as it stands.
                                error = "Pick a station symbol."
                            } else {
                                error = null
                                // The screen stays open until the model reports the save: a null
                                // result closes it, a message is shown instead.
                                model.save(ssid, symbolValue, noGate, beaconMode, fixedLatE7, fixedLonE7, ambiguity, intervalS) { message ->
                                    if (message == null) onBack() else error = message
                                }
                            }
                        },
                        contentPadding = PaddingValues(horizontal = 12.dp),
                    ) { Text("Save") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Station", style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Callsign", modifier = Modifier.weight(1f))
                Text(
                    callsignOnly,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Address", modifier = Modifier.weight(1f))
                // SSID 0 shows the bare callsign, and SSID 9 shows the callsign with "-9"
                // appended.
                Text(
                    if (ssid == 0) callsignOnly else "$callsignOnly-$ssid",
                    fontFamily = FontFamily.Monospace,
                )
            }
            Text(
                "The callsign is set once in Settings. The SSID tells your stations apart; by convention -7 is a handheld and -9 a mobile.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // SSID: SSIDs already taken are disabled.
            for (candidate in 0..15) {
                // A taken SSID disables both the row and its radio button, but an SSID already
                // selected still shows as selected.
                val isTaken = candidate in taken
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !isTaken) { ssid = candidate },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = ssid == candidate, onClick = { ssid = candidate }, enabled = !isTaken)
                    Text(
                        if (candidate == 0) "No SSID" else "-$candidate",
                        modifier = Modifier.width(72.dp),
                        fontFamily = FontFamily.Monospace,
                    )
                    // Each SSID row gets its hint text from AprsStation.ssidHint.
                    Text(AprsStation.ssidHint(candidate), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            Spacer(Modifier.size(8.dp))
            Text("Symbol", style = MaterialTheme.typography.titleSmall)
            // Rows are matched to the current symbol by equality. If the loaded symbol is not
            // among symbolChoices, no row is selected, yet that symbol is still kept and saved.
            for (choice in model.symbolChoices) {
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { symbol = choice.symbol },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = symbol == choice.symbol, onClick = { symbol = choice.symbol })
                    Icon(choice.symbol.icon.imageVector(), contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(choice.label)
                }
            }

            Spacer(Modifier.size(8.dp))
            Text("Position", style = MaterialTheme.typography.titleSmall)
            // Position source. Picking PHONE asks for location permission; picking FIXED with no
            // point yet opens the map immediately.
            for (mode in AprsBeaconMode.entries) {
                // The mode is set before any side effect, so the selection changes even if the
                // permission dialog or the map is then dismissed.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable {
                        beaconMode = mode
                        if (mode == AprsBeaconMode.PHONE) {
                            // The permission request runs on every tap of Phone, even when Phone
                            // is already selected.
                            locationLauncher.launch(arrayOf(
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            ))
                        }
                        // The map opens on its own only when no latitude is stored yet. Checking
                        // only the latitude works because both values are set together.
                        if (mode == AprsBeaconMode.FIXED && fixedLatE7 == null) showMapPicker = true
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null, so the whole row's clickable handles taps and runs the
                    // Phone and Fixed side effects.
                    RadioButton(selected = beaconMode == mode, onClick = null)
                    Text(
                        when (mode) {
                            AprsBeaconMode.OFF -> "Off"
                            AprsBeaconMode.PHONE -> "Phone"
                            AprsBeaconMode.FIXED -> "Fixed"
                        },
                    )
                }
            }
            if (beaconMode == AprsBeaconMode.FIXED) {
                // Tapping the row re-opens the map to move the point.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable { showMapPicker = true }.padding(vertical = 8.dp),
                ) {
                    Text("Fixed position", modifier = Modifier.weight(1f))
                    val lat = fixedLatE7
                    val lon = fixedLonE7
                    // Coordinates are shown only when both are present, to four decimals:
                    // 515000000 and -1234567 appear as "51.5000, -0.1235".
                    if (lat != null && lon != null) {
                        Text(
                            "%.4f, %.4f".format(lat / 1e7, lon / 1e7),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // A missing point shows a prompt instead; tapping the row opens the map
                        // either way.
                        Text("Choose on map", color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            // Precision and cadence are shown only for the sources that beacon.
            if (beaconMode != AprsBeaconMode.OFF) {
                Text("Precision", style = MaterialTheme.typography.labelLarge)
                // The list index is the ambiguity value that gets saved, so the default of 2
                // selects the third label.
                for ((index, label) in model.ambiguityLabels.withIndex()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { ambiguity = index },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = ambiguity == index, onClick = { ambiguity = index })
                        Text(label)
                    }
                }

                // The beacon cadence: how often, not where (that is the source above).
                Text("Beacon", style = MaterialTheme.typography.labelLarge)
                // Interval choices are converted with toInt and compared with intervalS. A stored
                // value that is not in beaconIntervals leaves every row unselected.
                for (choiceSeconds in model.beaconIntervals) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { intervalS = choiceSeconds.toInt() },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = intervalS == choiceSeconds.toInt(), onClick = { intervalS = choiceSeconds.toInt() })
                        Text(model.beaconIntervalLabel(choiceSeconds.toInt()))
                    }
                }
            }
            // Switching to Off only hides precision and interval; their values stay in state and
            // are still passed to save.
            Text(
                "Off by default. With a source set, Send position on the composer sends one beacon; " +
                    "choose an interval to beacon on a schedule. Precision blanks digits of the position, " +
                    "so others see only an area. The status text is sent as the beacon comment. Beaconing " +
                    "continues in the background while the app stays connected to the TNC.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // NOGATE: asks igates not to forward what you send to the internet. With it on, internet
            // stations never see your messages or your acks, so direct messages with them stop working.
            Spacer(Modifier.size(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Keep off the internet (NOGATE)", modifier = Modifier.weight(1f))
                // The toggle changes only local state; nothing is stored until Save.
                Switch(checked = noGate, onCheckedChange = { noGate = it })
            }
            Text(
                "NOGATE asks igates not to forward what you send to the internet. Compliant igates honor it, and digipeaters still repeat it on air. With it on, stations on the internet never see your messages or your acks, so direct messages with them stop working.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Tocall", modifier = Modifier.weight(1f))
                // The tocall is fixed display text; it is neither editable nor passed to save.
                Text(
                    "APZRMB",
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The error stays visible until the next Save tap that passes the symbol check.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
