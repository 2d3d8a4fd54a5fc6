/*
 * Renders a channel's recent environment telemetry as a summary line followed by one row per
 * metric, or a single note when the panel is empty. Each row pairs a per-day high/low strip with a
 * text readout. Touches on any strip send a day index up to the panel's shared selection. That
 * selection then flows back down to every part: the header swaps its freshness time for that day's
 * date, each readout shows that day's high and low, and each strip highlights the slot and dims
 * the other bars. Lifting the finger clears the selection, so all parts return to showing the
 * latest values.
 */
package chat.ramble.android.ui.component

import android.text.format.DateUtils
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeviceThermostat
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import chat.ramble.android.ui.util.formatEnvReading
import chat.ramble.android.ui.util.rememberNowMs
import chat.ramble.android.ui.util.temperatureRampColor
import chat.ramble.domain.model.ChannelEnvironmentPanel
import chat.ramble.domain.model.EnvChannelSeries
import chat.ramble.domain.model.EnvDayBar
import chat.ramble.util.relativeTime

/**
 * Compact telemetry panel for the top of a public channel: last N days, one small per-day
 * high/low bar strip per metric. Touch scrubbing down the strips gives a per-day H/L readout.
 *
 * The scrubbed day is a local `remember` owned by this panel. Emits a light tick on a *new* day
 * slot only (not every touch on the same bar).
 */
@Composable
fun ChannelTelemetryPanel(
    panel: ChannelEnvironmentPanel,
    modifier: Modifier = Modifier,
) {
    // Index into panel.days; null = no finger down. Shared across the metric rows. Keyed on the
    // day count so the selection resets when it changes.
    var selectedDay by remember(panel.days.size) { mutableStateOf<Int?>(null) }
    // Captured here so the day-change lambda below can fire the tick without reading a composition
    // local inside a pointer callback.
    val haptics = LocalHapticFeedback.current
    Column(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (panel.isEmpty) {
            EmptyNote(panel.emptyNote)
        } else {
            // getOrNull(-1) yields null when nothing is selected, and panel.days holds the
            // epoch-millisecond value of each day, so the header receives either a day timestamp
            // or null.
            HeaderLine(panel, panel.days.getOrNull(selectedDay ?: -1))
            panel.series.forEach { series ->
                MetricRow(
                    series = series,
                    dayCount = panel.days.size,
                    selectedDay = selectedDay,
                    onDayChange = { day ->
                        if (day != selectedDay) {
                            // A gesture ends by resetting the selection to null, so the first
                            // touch of every new gesture counts as a new day and ticks. Staying in
                            // one slot while dragging does not.
                            selectedDay = day
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    },
                    onDragEnd = { selectedDay = null },
                )
            }
        }
    }
}

@Composable
private fun EmptyNote(note: String) {
    // Shown in place of the header and metric rows whenever the panel reports isEmpty.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(
            Icons.Default.DeviceThermostat, contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            note,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun HeaderLine(panel: ChannelEnvironmentPanel, selectedDay: Long?) {
    // Range text sits on the left, and the weighted spacer pushes either the scrubbed date or the
    // freshness time to the right edge.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val rangeText = buildString {
            // Handles the singular case: 1 gives "Last 1 day" and 7 gives "Last 7 days".
            append("Last ${panel.days.size} day${if (panel.days.size == 1) "" else "s"}")
            // The node count appears only when more than one contact contributed, so a single
            // source shows just the range.
            if (panel.contributingContactCount > 1) {
                append(" · ${panel.contributingContactCount} nodes")
            }
        }
        Text(
            rangeText,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.weight(1f))
        val newest = panel.newestMs
        // A scrubbed date takes precedence over the freshness time. When nothing is selected and
        // newestMs is null, the right side stays blank.
        if (selectedDay != null) {
            Text(
                formatDayLabel(selectedDay),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
        } else if (newest != null) {
            val now = rememberNowMs()
            // The threshold is one hour, since 60 × 60,000 = 3,600,000 ms. A newest reading 90
            // minutes old is therefore drawn in the error colour.
            val stale = now - newest > 60 * 60_000L
            Text(
                relativeTime(newest, now),
                style = MaterialTheme.typography.labelSmall,
                color = if (stale) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun formatDayLabel(dayMs: Long): String {
    // Shows month and day only, with an abbreviated month and no year. The output follows the
    // device locale through the current Context.
    val flags = DateUtils.FORMAT_SHOW_DATE or
        DateUtils.FORMAT_NO_YEAR or
        DateUtils.FORMAT_ABBREV_MONTH
    return DateUtils.formatDateTime(LocalContext.current, dayMs, flags)
}

@Composable
private fun MetricRow(
    series: EnvChannelSeries,
    dayCount: Int,
    selectedDay: Int?,
    onDayChange: (Int) -> Unit,
    onDragEnd: () -> Unit,
) {
    // The chart takes all leftover width, while the readout keeps a fixed 96 dp so the strips line
    // up across metric rows.
    Row(verticalAlignment = Alignment.CenterVertically) {
        DayBarChart(
            series = series,
            dayCount = dayCount,
            selectedDay = selectedDay,
            onDayChange = onDayChange,
            onDragEnd = onDragEnd,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(10.dp))
        Readout(series, selectedDay, Modifier.width(96.dp))
    }
}

@Composable
private fun Readout(series: EnvChannelSeries, selectedDay: Int?, modifier: Modifier = Modifier) {
    // Bars are indexed by the same day index as panel.days. An index past the end of bars, or a
    // null entry for a day with no data, both give null here.
    val bar: EnvDayBar? = selectedDay?.let { series.bars.getOrNull(it) }
    Column(modifier, horizontalAlignment = Alignment.End) {
        Text(
            series.label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
        )
        // There are three cases. With no finger down, the series' latest value is shown, or a dash
        // if it has none. With a day selected but no bar for it, a dimmed dash is shown. Otherwise
        // the day's high and low are shown.
        when {
            selectedDay == null -> {
                Text(
                    series.latest?.let {
                        formatEnvReading(it.value, series.decimals, series.unit)
                    } ?: "—",
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.End,
                )
            }
            bar == null -> {
                Text(
                    "—",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            else -> {
                Text(
                    "H ${formatEnvReading(bar.high, series.decimals, series.unit)}",
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.End,
                )
                Text(
                    "L ${formatEnvReading(bar.low, series.decimals, series.unit)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

/**
 * One metric's per-day high/low strip: a vertical bar per day from low→high on the series' shared
 * y range, shaded from the high to the low ramp colour when both are known, otherwise in the
 * primary colour. Touch scrubbing reports the touched day; lifting the finger calls `onDragEnd`.
 */
@Composable
private fun DayBarChart(
    series: EnvChannelSeries,
    dayCount: Int,
    selectedDay: Int?,
    onDayChange: (Int) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val primary = MaterialTheme.colorScheme.primary
    // The gesture loop reads the latest day count and callbacks through updated state, so the
    // pointerInput(Unit) block keeps running across recompositions.
    val dayCountState by rememberUpdatedState(dayCount)
    // Both callbacks are rebuilt on every recomposition of the parent, so the long-lived gesture
    // loop must reach them through these state holders rather than capturing the first instances.
    val onDayChangeState by rememberUpdatedState(onDayChange)
    val onDragEndState by rememberUpdatedState(onDragEnd)
    Canvas(
        modifier = modifier
            .height(44.dp)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // With requireUnconsumed set to false, scrubbing starts even if another
                    // handler already consumed the down event. Consuming it afterwards keeps
                    // enclosing scroll handlers from also acting on the touch.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    onDayChangeState(slotAt(dayCountState, down.position.x))
                    down.consume()
                    // Each move is mapped to a slot. The panel drops repeats, so slots that have
                    // not changed cost nothing.
                    drag(down.id) { change ->
                        onDayChangeState(slotAt(dayCountState, change.position.x))
                        change.consume()
                    }
                    // This runs once drag returns, whether the pointer lifted or the drag ended
                    // another way, so the selection is always cleared at the end of a gesture.
                    onDragEndState()
                }
            },
    ) {
        // With zero days there is no slot width, so nothing is drawn and the divisions below are
        // avoided.
        if (dayCount <= 0) return@Canvas
        val slot = size.width / dayCount
        // The bar takes 70% of its slot, bounded between 2 and 10 dp. For example, 7 days across
        // 300 px gives slots of about 42.9 px, so 30 px would be wanted, but the width is capped
        // at 10 dp.
        val barWidth = (slot * 0.7f).coerceIn(2.dp.toPx(), 10.dp.toPx())
        val minHeight = 2.dp.toPx()
        val radius = CornerRadius(1.dp.toPx())
        val lo = series.yMin
        // A flat series where yMax equals yMin would divide by zero in yFor. The 0.001 floor
        // prevents that.
        val range = (series.yMax - series.yMin).coerceAtLeast(0.001f)
        val h = size.height
        fun yFor(value: Float): Float {
            val clamped = value.coerceIn(series.yMin, series.yMax)
            // Inverts the axis so yMin lands on the bottom edge (h) and yMax on the top (0). With
            // yMin 10, yMax 30 and h 44, the value 20 maps to 22.
            return h - ((clamped - lo) / range) * h
        }
        if (selectedDay != null) {
            // The translucent backdrop fills the whole slot column, so the selection stays visible
            // even on days that have no bar.
            drawRoundRect(
                color = Color.Gray,
                topLeft = Offset(selectedDay * slot, 0f),
                size = Size(slot, h),
                cornerRadius = radius,
                alpha = 0.18f,
            )
        }
        series.bars.forEachIndexed { index, bar ->
            if (bar == null) return@forEachIndexed
            val yHigh = yFor(bar.high)
            val yLow = yFor(bar.low)
            val barTop = yHigh
            // Applies a 2 dp minimum so a day whose high equals its low still shows as a short
            // bar.
            val barHeight = (yLow - barTop).coerceAtLeast(minHeight)
            // Lifts the top when the minimum height would push the bar past the bottom edge,
            // keeping it inside the canvas.
            val top = barTop.coerceAtMost(h - barHeight)
            val x = index * slot + (slot - barWidth) / 2f
            val dim = selectedDay != null && selectedDay != index
            val alpha = if (dim) 0.3f else 1f
            val top2 = Offset(x, top)
            val sz = Size(barWidth, barHeight)
            val low = bar.lowRamp
            val high = bar.highRamp
            // The gradient runs from the high colour at the top to the low colour at the bottom.
            // If either ramp value is missing, the bar falls back to solid primary.
            if (low != null && high != null) {
                drawRoundRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(temperatureRampColor(high), temperatureRampColor(low)),
                        startY = top,
                        endY = top + barHeight,
                    ),
                    topLeft = top2,
                    size = sz,
                    cornerRadius = radius,
                    alpha = alpha,
                )
            } else {
                drawRoundRect(
                    color = primary,
                    topLeft = top2,
                    size = sz,
                    cornerRadius = radius,
                    alpha = alpha,
                )
            }
        }
    }
}

/** Maps a touch x to the day slot it falls in, clamped to the strip. */
private fun PointerInputScope.slotAt(dayCount: Int, x: Float): Int {
    // Treats a count of zero as one, so the division is defined before any days arrive.
    val n = dayCount.coerceAtLeast(1)
    val slot = size.width.toFloat() / n
    // Truncation picks the slot, and clamping keeps drags past either edge on the first or last
    // day. Width 280 with 7 days gives 40 px slots, so x = 95 maps to 2, and x = −5 truncates to
    // 0.
    return (x / slot).toInt().coerceIn(0, n - 1)
}
