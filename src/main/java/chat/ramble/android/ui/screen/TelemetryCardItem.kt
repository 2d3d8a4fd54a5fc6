/*
 * Shows a telemetry card for one of two sample series, where each pair holds a percentage value
 * and its timestamp. A segmented toggle flips a remembered flag that picks the series, and the
 * chart, latest-value row and sample count all read that one pick. The flag is remembered with no
 * keys, so its starting choice is computed only on first composition; later changes to either list
 * keep the user's current selection.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import chat.ramble.android.ui.component.BatteryIcon
import kotlin.Pair

@Composable
internal fun LazyItemScope.TelemetryCardItem(
    batterySeries: List<Pair<Float, Long>>,
    utilSeries: List<Pair<Float, Long>>,
) {
    // Default: Battery only when it has data and Ch Util has none. Lets the
    // user flip between the two when the selected node reports both.
    var showBattery by remember { mutableStateOf(batterySeries.isNotEmpty() && utilSeries.isEmpty()) }
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Telemetry", style = MaterialTheme.typography.titleSmall)
                // The weighted spacer takes up the free width, which pushes the toggle to the
                // right edge of the header row.
                Spacer(Modifier.weight(1f))
                SegmentedToggle(
                    leftLabel = "Utilization",
                    rightLabel = "Battery",
                    rightSelected = showBattery,
                    onSelectRight = { showBattery = it },
                )
            }
            Spacer(Modifier.height(12.dp))
            val series = if (showBattery) batterySeries else utilSeries
            // This empty check also guards the code below, because maxOf and last() throw on an
            // empty list.
            if (series.isEmpty()) {
                Text(
                    text = "No data",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Battery uses at least a 0-100 axis; utilization uses a fixed
                // 0-50 axis so low values are not compressed.
                val yMax = if (showBattery) maxOf(100f, series.maxOf { it.first }) else 50f
                // Battery axis example: a peak of 80 gives an axis of 100, while a peak of 104
                // widens it to 104.
                TelemetryLineChart(
                    samples = series,
                    yAxisMax = yMax,
                )
                Spacer(Modifier.height(6.dp))
                // The final element of the list is treated as the current reading, whatever its
                // timestamp.
                val last = series.last()
                // The value is formatted with the default locale, so 42.37 becomes "42.4%" with a
                // point or a comma depending on that locale.
                DetailRow(
                    label = if (showBattery) "Battery" else "Channel utilization",
                    value = "%.1f%%".format(last.first),
                    extraContent = {
                        if (showBattery) {
                            // toInt truncates the value, so 87.9 draws the icon at 87 while the
                            // text shows 87.9%.
                            BatteryIcon(level = last.first.toInt(), modifier = Modifier.size(width = 18.dp, height = 10.dp))
                        } else {
                            ChUtilGaugeIcon(percentage = last.first, timestamp = last.second)
                        }
                        Spacer(Modifier.width(8.dp))
                    },
                )
                // This is the count for the selected series only, not both series together.
                DetailRow("Samples", series.size.toString())
            }
        }
    }
}
