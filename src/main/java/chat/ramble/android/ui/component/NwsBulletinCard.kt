/*
 * Renders one NWS bulletin as a small column with a hazard icon, and dims it once its expiry time
 * has passed. The card asks the bulletin for its expiry relative to timeMs and compares that with
 * the remembered current time. The result sets the icon tint, the overall alpha and the
 * "Until"/"Ended" wording built by expiryLabel. The two file-level formatters are shared by every
 * call to expiryLabel, while hazardIcon and kindTint are pure lookups on the bulletin's hazard and
 * kind.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Cyclone
import androidx.compose.material.icons.filled.Flood
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.Tornado
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.ramble.android.ui.util.rememberNowMs
import chat.ramble.protocol.aprs.NwsAlertKind
import chat.ramble.protocol.aprs.NwsBulletin
import chat.ramble.protocol.aprs.NwsHazard

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Localized short clock time, used for the time part of every expiry label.
 */
private val shortTime = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

/**
 * Abbreviated weekday, month and day, appended only when the expiry is neither today, tomorrow nor
 * yesterday.
 */
private val weekdayMonthDay = DateTimeFormatter.ofPattern("EEE MMM d")

/**
 * An NWS bulletin rendered as a compact card: hazard icon, headline, expiry,
 * and the affected-area summary. [showZoneLines] additionally lists each
 * zone on its own line beneath it.
 */
@Composable
fun NwsBulletinCard(
    bulletin: NwsBulletin,
    timeMs: Long,
    showZoneLines: Boolean,
    contentColor: Color,
    modifier: Modifier = Modifier,
) {
    // Current time in epoch ms; it also keys the expiry label below, so the wording is rebuilt
    // whenever this value changes.
    val nowMs = rememberNowMs()
    // Null means the bulletin gives no expiry for this time; the card then shows no expiry line
    // and is never dimmed.
    val expiresAt = remember(bulletin, timeMs) { bulletin.expiresAtMs(timeMs) }
    // Only an expiry strictly earlier than now counts as expired, so an expiry equal to now is
    // still live.
    val expired = expiresAt != null && expiresAt < nowMs
    // Keyed on nowMs as well, so the day word is worked out again as time moves, for example from
    // "tomorrow" to a bare time after midnight.
    val expiryLabel = remember(expiresAt, expired, nowMs) { expiresAt?.let { expiryLabel(it, expired) } }
    val title = remember(bulletin) { bulletin.title }
    val areaSummary = remember(bulletin) { bulletin.areaSummary }
    // Secondary lines use 70 percent alpha, and on an expired card the column alpha of 0.6 stacks
    // on this, giving 0.7 × 0.6 = 0.42.
    val subdued = contentColor.copy(alpha = 0.7f)
    Column(
        modifier = modifier.alpha(if (expired) 0.6f else 1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                imageVector = hazardIcon(bulletin.hazard),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (expired) subdued else kindTint(bulletin.kind, subdued),
            )
            Text(
                text = title,
                color = contentColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (expiryLabel != null) Text(
            text = expiryLabel,
            color = subdued,
            style = MaterialTheme.typography.bodySmall,
        )
        // The area summary and zone lines appear only when the bulletin has at least one zone;
        // with an empty list neither shows, even when showZoneLines is set.
        if (bulletin.zones.isNotEmpty()) {
            Text(
                text = areaSummary,
                color = subdued,
                style = MaterialTheme.typography.bodySmall,
            )
            if (showZoneLines) {
                // Remembered inside the branch, so zoneLines is only read while zone lines are
                // shown.
                val zoneLines = remember(bulletin) { bulletin.zoneLines }
                zoneLines.forEach { line ->
                    Text(
                        text = line,
                        color = subdued,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * The when has no else branch, so every NwsHazard case must be listed here for this to compile;
 * WINTER and FROST share one icon.
 */
private fun hazardIcon(hazard: NwsHazard): ImageVector = when (hazard) {
    NwsHazard.TORNADO -> Icons.Filled.Tornado
    NwsHazard.THUNDERSTORM -> Icons.Filled.Thunderstorm
    NwsHazard.TROPICAL -> Icons.Filled.Cyclone
    NwsHazard.FLOOD -> Icons.Filled.Flood
    NwsHazard.WINTER, NwsHazard.FROST -> Icons.Filled.AcUnit
    NwsHazard.HEAT -> Icons.Filled.WbSunny
    NwsHazard.WIND -> Icons.Filled.Air
    NwsHazard.FOG -> Icons.Filled.Cloud
    NwsHazard.FIRE -> Icons.Filled.LocalFireDepartment
    NwsHazard.GENERAL -> Icons.Filled.Warning
}

/**
 * Only WARNING, WATCH and ADVISORY get a fixed tint; any other kind uses the fallback, which the
 * card passes as its subdued colour.
 */
private fun kindTint(kind: NwsAlertKind, fallback: Color): Color = when (kind) {
    NwsAlertKind.WARNING -> Color(0xFFE53935)
    NwsAlertKind.WATCH -> Color(0xFFFB8C00)
    NwsAlertKind.ADVISORY -> Color(0xFFFDD835)
    else -> fallback
}

/**
 * "Until 5:15 PM" / "Until 5:15 PM tomorrow" / "Ended 5:15 PM" — a relative
 * day qualifier only when the expiry isn't on today, so today's
 * bulletins show a bare time.
 */
private fun expiryLabel(ms: Long, expired: Boolean): String {
    // The system zone is read on each call, so both the clock time and the day comparison follow
    // the device's current zone.
    val zone = ZoneId.systemDefault()
    val zoned = Instant.ofEpochMilli(ms).atZone(zone)
    val today = LocalDate.now(zone)
    val date = zoned.toLocalDate()
    val time = zoned.format(shortTime)
    val word = if (expired) "Ended" else "Until"
    // Dates are compared by calendar day, not by 24-hour spans: in a US-English locale an expiry
    // at 00:30 the next day reads "Until 12:30 AM tomorrow" even when it is only an hour away.
    val qualifier = when (date) {
        today -> ""
        today.plusDays(1) -> " tomorrow"
        today.minusDays(1) -> " yesterday"
        else -> ", " + zoned.format(weekdayMonthDay)
    }
    return "$word $time$qualifier"
}
