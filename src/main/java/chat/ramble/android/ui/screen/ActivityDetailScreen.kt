/*
 * Shows one activity-log entry: its type, direction, sender, time, signal and route, and the
 * decoded payload field by field. The view model loads the row once; until it arrives (or when the
 * id is unknown) a placeholder is shown.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.util.formatTemperature
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.util.formatTimeHHMMSS
import chat.ramble.util.relativeTime
import chat.ramble.viewmodel.ActivityDetailViewModel
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityDetailScreen(
    activityId: String,
    onBack: () -> Unit,
) {
    val viewModel: ActivityDetailViewModel = koinInject(parameters = { parametersOf(activityId) })
    DisposableEffect(viewModel) {
        onDispose { viewModel.onCleared() }
    }
    val record by viewModel.record.collectAsStateWithLifecycle()
    val senderName by viewModel.senderName.collectAsStateWithLifecycle()
    val temperatureUnit by viewModel.temperatureUnit.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(record?.packetType?.let { activityTypeLabel(it.name) } ?: "Activity") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        val r = record
        if (r == null) {
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
                Text("Activity not found", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            }
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            ActivityField("Direction", if (r.isOutgoing) "Sent" else "Received")
            // Own entries have no sender name.
            senderName?.let { ActivityField("From", it) }
            ActivityField("Time", "${formatTimeHHMMSS(r.timestampMs)} (${relativeTime(r.timestampMs)})")
            activityDetailRows(r, temperatureUnit).forEach { (label, value) -> ActivityField(label, value) }
        }
    }
}

/** "NODE_INFO" -> "Node info". */
private fun activityTypeLabel(name: String): String =
    name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

/** The label/value rows of a record past direction, sender and time; absent values add no row. */
internal fun activityDetailRows(r: ActivityRecord, unit: TemperatureUnit): List<Pair<String, String>> = buildList {
    if (r.hopStart != null && r.hopLimit != null) add("Hops" to "${r.hopStart - r.hopLimit} of ${r.hopStart}")
    r.rxSnr?.let { add("SNR" to "%.1f dB".format(it)) }
    r.targetSnr?.let { add("Target SNR" to "%.1f dB".format(it)) }
    r.roundTripMs?.let { add("Round trip" to "$it ms") }
    r.relayNodeId?.let { add("Relayed by" to it) }
    r.routeData?.takeIf { it.isNotBlank() }?.let { add("Route" to it) }
    r.routeBackData?.takeIf { it.isNotBlank() }?.let { add("Route back" to it) }
    when (val p = r.payload) {
        is ActivityPayload.Position -> {
            if (p.latitudeE7 != null && p.longitudeE7 != null) {
                add("Position" to "%.5f, %.5f".format(p.latitudeE7 / 1e7, p.longitudeE7 / 1e7))
            }
        }
        is ActivityPayload.NodeInfo -> {
            p.longName?.let { add("Long name" to it) }
            p.shortName?.let { add("Short name" to it) }
            p.hwModel?.let { add("Hardware" to it) }
            p.role?.let { add("Role" to it) }
        }
        is ActivityPayload.Telemetry -> {
            p.batteryLevel?.let { add("Battery" to "$it%") }
            p.voltage?.let { add("Voltage" to "%.2f V".format(it)) }
            p.channelUtilization?.let { add("Channel util" to "%.1f%%".format(it)) }
            p.temperature?.let { add("Temperature" to formatTemperature(it, unit)) }
            p.relativeHumidity?.let { add("Humidity" to "%.0f%%".format(it)) }
            p.barometricPressure?.let { add("Pressure" to "%.1f hPa".format(it)) }
        }
        is ActivityPayload.Advert -> {
            p.longName?.let { add("Name" to it) }
            p.role?.let { add("Role" to it) }
            if (p.latitude != null && p.longitude != null) add("Position" to "%.5f, %.5f".format(p.latitude, p.longitude))
        }
        is ActivityPayload.DirectedMessage -> add("Recipient" to p.recipient)
        is ActivityPayload.Beacon -> add("Beacon" to p.text)
        is ActivityPayload.Status -> add("Status" to p.text)
        is ActivityPayload.Waypoint -> {
            add("Waypoint" to p.name)
            add("Position" to "%.5f, %.5f".format(p.latitudeE7 / 1e7, p.longitudeE7 / 1e7))
            p.description?.let { add("Description" to it) }
        }
        else -> r.payloadJson?.let { add("Payload" to it) }
    }
}

@Composable
private fun ActivityField(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
