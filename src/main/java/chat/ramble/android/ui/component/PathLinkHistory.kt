/*
 * Shows a bottom sheet with one link's 30-day history, loaded from the view model: packet and node
 * totals, an SNR chart, and two per-day stacked bar charts. PathLinkHistorySheet keeps the loaded
 * result and a loaded flag in state keyed on the link. It starts the load, then shows either the
 * content, a "No History" message or a spinner. Each chart builds a draw lambda, remembered on its
 * inputs, and runs it inside a padded Canvas. The padding leaves room for the labels that axes
 * draws outside the frame with the Paint from axisPaint. snrOffset and DayBars map values into the
 * canvas rectangle, with higher values nearer the top.
 */
package chat.ramble.android.ui.component

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathFlowLink
import chat.ramble.domain.relay.PathLinkDay
import chat.ramble.domain.relay.PathLinkHistory
import chat.ramble.viewmodel.ContactDetailViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Shared at file level and used only by axisDate. The locale is captured once, when the file's
 * class is loaded. SimpleDateFormat is not thread-safe, so it should stay on the drawing thread.
 */
private val axisDateFormat = SimpleDateFormat("MMM d", Locale.getDefault())

/**
 * The history of one link over the past 30 days: the packets it carried in
 * both directions (packets per day), the distinct nodes that used it per day,
 * and the SNR recorded on it (drawn as a chart). Loaded asynchronously.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun PathLinkHistorySheet(
    vm: ContactDetailViewModel,
    link: PathFlowLink,
    protocol: NodeProtocol?,
    fromLabel: String,
    toLabel: String,
    onDismiss: () -> Unit,
) {
    // Both states are keyed on the link, so switching links resets them to null and false and
    // brings the spinner back.
    val history = remember(link) { mutableStateOf<PathLinkHistory?>(null) }
    // Tells "still loading" apart from "loaded, but the result was null". Both cases have a null
    // history.
    val loaded = remember(link) { mutableStateOf(false) }
    // The effect restarts when the link changes and is cancelled when the sheet leaves
    // composition. history is written before loaded. A recomposition that falls between the two
    // writes therefore shows the content, never a brief "No History".
    LaunchedEffect(link) {
        history.value = vm.linkHistory(link)
        loaded.value = true
    }

    // Forward always means from→to, and backward means to→from. This matches the stat rows and
    // legends.
    val forwardLabel = "$fromLabel → $toLabel"
    val backwardLabel = "$toLabel → $fromLabel"
    // Forward keeps the hue of the link's own direction, backward takes the opposite one.
    val forwardColor =
        if (link.direction == PathDirection.INBOUND) SANKEY_INBOUND_COLOR else SANKEY_OUTBOUND_COLOR
    val backwardColor =
        if (link.direction == PathDirection.INBOUND) SANKEY_OUTBOUND_COLOR else SANKEY_INBOUND_COLOR
    // A null or unlisted protocol falls through to the generic note.
    val sourceNote = when (protocol) {
        NodeProtocol.MESHCORE -> "Past 30 days of routed packets and traces on this network."
        NodeProtocol.MESHTASTIC -> "Past 30 days of traceroutes on this network."
        else -> "Past 30 days of routes stored on this network."
    }

    // skipPartiallyExpanded opens the sheet fully expanded rather than at a half-height stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "$fromLabel ⇄ $toLabel",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val result = history.value
            // Branches are checked in order. A non-empty result shows the content. Once loading
            // has finished, a null or empty result shows "No History". Only before the load
            // completes does the spinner appear.
            when {
                result != null && !result.isEmpty -> {
                    StatRow(label = forwardLabel, value = "${result.forwardPackets} packets")
                    StatRow(label = backwardLabel, value = "${result.backwardPackets} packets")
                    StatRow(label = "Nodes", value = "${result.nodeCount}")
                    Caption("Nodes are the senders and destinations whose traffic crossed this link.")

                    Heading("SNR")
                    // An empty reading list gets a text explanation instead of a chart. This keeps
                    // SnrChart from working out bounds for no values.
                    if (result.snr.isEmpty()) {
                        Caption(
                            if (protocol == NodeProtocol.MESHCORE) {
                                "No SNR recorded for this link. MeshCore measures SNR " +
                                    "between repeaters only on a trace. A received packet " +
                                    "measures only the hop into your radio."
                            } else {
                                "No SNR recorded for this link."
                            },
                        )
                    } else {
                        SnrChart(
                            history = result,
                            forwardColor = forwardColor,
                            backwardColor = backwardColor,
                        )
                        Legend(
                            firstColor = forwardColor,
                            firstLabel = "$forwardLabel · ${result.forwardSnrCount} readings",
                            secondColor = backwardColor,
                            secondLabel = "$backwardLabel · ${result.backwardSnrCount} readings",
                        )
                    }

                    Heading("Packets per Day")
                    // Each day stacks forward packets at the bottom and backward packets on top,
                    // both at 0.75 alpha.
                    DayBars(history = result, height = 120, valueOf = { day ->
                        listOf(
                            day.forwardPackets.toFloat() to forwardColor.copy(alpha = 0.75f),
                            day.backwardPackets.toFloat() to backwardColor.copy(alpha = 0.75f),
                        )
                    })
                    Legend(
                        firstColor = forwardColor,
                        firstLabel = "$forwardLabel · ${result.forwardPackets}",
                        secondColor = backwardColor,
                        secondLabel = "$backwardLabel · ${result.backwardPackets}",
                    )

                    Heading("Nodes per Day")
                    // Read here because valueOf is a plain lambda that runs outside a composable
                    // context, so it cannot read the theme itself.
                    val primary = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
                    DayBars(history = result, height = 100, valueOf = { day ->
                        listOf(day.nodes.toFloat() to primary)
                    })
                    Caption(sourceNote)
                }

                loaded.value -> {
                    Text("No History", style = MaterialTheme.typography.titleSmall)
                    Caption("Nothing stored in the past 30 days crossed this link. $sourceNote")
                }

                else -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }
        }
    }
}

/** Label on the left, dimmed value on the right. */
@Composable
private fun StatRow(label: String, value: String) {
    // weight(1f) gives the label the leftover width, where it ellipsizes. The value always keeps
    // its natural width.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun Caption(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )
}

/** Two legend rows, each a colored dot followed by its label. */
@Composable
private fun Legend(
    firstColor: Color,
    firstLabel: String,
    secondColor: Color,
    secondLabel: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Pairs each color with its label so both rows come from one loop.
        listOf(firstColor to firstLabel, secondColor to secondLabel)
            .forEach { (color, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .background(color, CircleShape),
                    )
                    Spacer(Modifier.width(4.dp))
                    Caption(label)
                }
            }
    }
}

/**
 * Axes shared by the history charts: three horizontal gridlines spanning the
 * data range with the value labels at the left (just outside the frame), and
 * the two end dates under it.
 */
private fun axes(
    scope: androidx.compose.ui.graphics.drawscope.DrawScope,
    history: PathLinkHistory,
    minValue: Float,
    maxValue: Float,
    gridColor: Color,
    paint: Paint,
    density: Float,
) {
    // The clamp prevents a division by zero when min equals max. Neither caller hits it: SNR
    // bounds are at least 2 apart, and bar charts use 0 and at least 1.
    val range = (maxValue - minValue).coerceAtLeast(0.001f)
    // Gridlines at min, midpoint and max. For example, min -9 and max 7 give lines at -9, -1 and
    // 7. Min maps to the bottom edge (y = height) and max to the top (y = 0).
    val values = listOf(minValue, (minValue + maxValue) / 2f, maxValue)
    values.forEach { value ->
        val y = scope.size.height - ((value - minValue) / range) * scope.size.height
        scope.drawLine(
            color = gridColor,
            start = Offset(0f, y),
            end = Offset(scope.size.width, y),
            strokeWidth = 1f,
        )
        // The Paint is remembered and shared by every call, so the alignment is set before each
        // drawText.
        paint.textAlign = Paint.Align.RIGHT
        // A negative x right-aligns the label just left of the frame, inside the 28dp start
        // padding. The 3.2dp offset lowers the baseline so the 9dp text sits roughly centered on
        // its gridline.
        scope.drawContext.canvas.nativeCanvas.drawText(
            axisValue(value), -4f * density, y + 3.2f * density, paint,
        )
    }
    paint.textAlign = Paint.Align.LEFT
    // The start date is left-aligned at the frame's left edge. Its baseline is 11dp below the
    // frame, inside the 14dp bottom padding.
    scope.drawContext.canvas.nativeCanvas.drawText(
        axisDate(history.sinceMs), 0f, scope.size.height + 11f * density, paint,
    )
    paint.textAlign = Paint.Align.RIGHT
    // The end date is right-aligned to the frame's right edge, on the same baseline.
    scope.drawContext.canvas.nativeCanvas.drawText(
        axisDate(history.untilMs), scope.size.width, scope.size.height + 11f * density, paint,
    )
}

/** Axis label paint in a dimmed surface color, paired with the screen density. */
@Composable
private fun axisPaint(): Pair<Paint, Float> {
    val color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
    val density = LocalDensity.current.density
    // Rebuilt only when the theme color or density changes, so charts reuse one Paint across
    // recompositions.
    val paint = remember(color, density) {
        Paint().apply {
            isAntiAlias = true
            setColor(color.toArgb())
            // Sized in density pixels, so the text follows 9dp rather than the user's font scale.
            textSize = 9f * density
        }
    }
    return paint to density
}

/**
 * Values of magnitude 10 or more, and whole values, print as integers. Anything else is truncated
 * toward zero to one decimal. For example, 2.75 becomes 27, then "2.7"; -0.35 becomes "-0.3"; 12.6
 * becomes "12".
 */
private fun axisValue(value: Float): String =
    if (kotlin.math.abs(value) >= 10f || value == value.toInt().toFloat()) {
        value.toInt().toString()
    } else {
        ((value * 10).toInt() / 10.0).toString()
    }

/**
 * Formats an epoch-milliseconds timestamp with the shared "MMM d" pattern.
 */
private fun axisDate(ms: Long): String = axisDateFormat.format(Date(ms))

/**
 * SNR over time, one line per direction in its direction hue:
 * forward ([forwardColor]) from→to, backward ([backwardColor]) to→from —
 * whole-dB y-axis, a dot per reading.
 */
@Composable
private fun SnrChart(
    history: PathLinkHistory,
    forwardColor: Color,
    backwardColor: Color,
) {
    val gridColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    val (paint, density) = axisPaint()
    val values = history.snr.map { it.snrDb }
    // Bounds are padded by 1 dB and rounded outward to whole dB. For example, readings from -7.4
    // to 5.2 give min floor(-8.4) = -9 and max ceil(6.2) = 7. With no readings the fallback is -1
    // to 1.
    val minValue = floor((values.minOrNull() ?: 0f) - 1f)
    val maxValue = ceil((values.maxOrNull() ?: 0f) + 1f)
    // At least 1 ms, so a window whose start equals its end does not divide by zero in snrOffset.
    val spanMs = (history.untilMs - history.sinceMs).coerceAtLeast(1L)
    // The keys cover every captured value, so the lambda is rebuilt whenever any input changes.
    // The Canvas only invokes it.
    val draw = remember(history, minValue, maxValue, gridColor, paint, density, forwardColor, backwardColor) {
        { scope: androidx.compose.ui.graphics.drawscope.DrawScope ->
            axes(scope, history, minValue, maxValue, gridColor, paint, density)
            // One half-transparent polyline per direction, then a dot per reading.
            listOf(true to forwardColor, false to backwardColor).forEach { (forward, color) ->
                val points = history.snr.filter { it.forward == forward }
                // A line needs at least two points, so a single reading gets only its dot. The
                // points connect in the order of history.snr, and nothing here sorts them.
                if (points.size > 1) {
                    // Forward is drawn first, so the backward line and dots land on top where they
                    // overlap.
                    val path = Path()
                    points.forEachIndexed { index, point ->
                        val offset = snrOffset(
                            history, spanMs, scope, minValue, maxValue,
                            point.timestampMs, point.snrDb,
                        )
                        // The first point starts the path with moveTo. Every later point extends
                        // it with lineTo.
                        if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
                    }
                    scope.drawPath(
                        path, color.copy(alpha = 0.5f), style = Stroke(width = 2f),
                    )
                }
                // Dots are drawn at full opacity after the half-transparent line, so each reading
                // stays visible over it.
                points.forEach { point ->
                    scope.drawCircle(
                        color,
                        radius = 3.5f * density,
                        center = snrOffset(
                            history, spanMs, scope, minValue, maxValue,
                            point.timestampMs, point.snrDb,
                        ),
                    )
                }
            }
        }
    }
    // Of the 150dp height, 18dp goes to top and bottom padding. Drawing happens inside the padded
    // rectangle.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            // Left inset for the axis labels, bottom for the date labels.
            .padding(start = 28.dp, top = 4.dp, bottom = 14.dp),
    ) { draw(this) }
}

/** Timeline position of one SNR reading inside the chart rectangle. */
private fun snrOffset(
    history: PathLinkHistory,
    spanMs: Long,
    scope: androidx.compose.ui.graphics.drawscope.DrawScope,
    minValue: Float,
    maxValue: Float,
    timestampMs: Long,
    snrDb: Float,
): Offset = Offset(
    x = (timestampMs - history.sinceMs).toFloat() / spanMs * scope.size.width,
    y = scope.size.height - ((snrDb - minValue) / (maxValue - minValue)) * scope.size.height,
)

/**
 * Stacked bars per day across the history window: each bar's segments are
 * (value, color) pairs stacked bottom-up in list order against the shared
 * max. [valueOf] decides the stack.
 */
@Composable
private fun DayBars(
    history: PathLinkHistory,
    height: Int,
    valueOf: (PathLinkDay) -> List<Pair<Float, Color>>,
) {
    // The same dimmed grid color as the SNR chart, so both chart types look alike.
    val gridColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    val (paint, density) = axisPaint()
    // Stacks are computed once per composition and used as a remember key. A new list with equal
    // contents does not rebuild the lambda.
    val stacks = history.days.map(valueOf)
    // The tallest day's stack total, summed as Double. For example, a day with forward 3 and
    // backward 4 gives 7. The floor of 1 keeps empty or all-zero histories from dividing by zero.
    val maxValue = (stacks.maxOfOrNull { it.sumOf { segment -> segment.first.toDouble() }.toFloat() } ?: 0f)
        .coerceAtLeast(1f)
    val draw = remember(history, maxValue, gridColor, paint, density, stacks) {
        { scope: androidx.compose.ui.graphics.drawscope.DrawScope ->
            axes(scope, history, 0f, maxValue, gridColor, paint, density)
            // Each day gets an equal slot across the width. The clamp avoids a division by zero
            // when there are no days.
            val slotWidth = scope.size.width / stacks.size.coerceAtLeast(1)
            stacks.forEachIndexed { index, segments ->
                var bottom = 0f
                segments.forEach { (value, color) ->
                    if (value <= 0f) return@forEach
                    val top = bottom + value
                    // y1 is the segment's bottom edge and y2 its top. For example, with maxValue
                    // 10 and height 100, a 3-unit segment starting at 0 gives y1 = 100 and y2 =
                    // 70.
                    val y1 = scope.size.height - (bottom / maxValue) * scope.size.height
                    val y2 = scope.size.height - (top / maxValue) * scope.size.height
                    scope.drawRect(
                        color = color,
                        topLeft = Offset(index * slotWidth + slotWidth * 0.1f, y2),
                        size = Size(slotWidth * 0.8f, y1 - y2),
                    )
                    // The next segment in the list starts where this one ended, which is how
                    // segments stack bottom-up in list order.
                    bottom = top
                }
            }
        }
    }
    // Same insets as SnrChart, so bar and SNR axes line up. Only the height comes from the caller.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .padding(start = 28.dp, top = 4.dp, bottom = 14.dp),
    ) { draw(this) }
}
