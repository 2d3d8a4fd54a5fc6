/*
 * A floating peek at the debug log, shown over every screen while debugging is on: a small tile
 * with the number of entries that expands to the latest entries, newest first, with buttons that
 * copy the whole log as text and clear it. Opening the panel flushes pending entries so the tail
 * of a burst shows.
 */
package chat.ramble.android.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.util.formatTimeHHMMSS
import org.koin.compose.koinInject

/**
 * This caps only the rows drawn in the expanded list; the tile's count and the copied text still
 * cover every entry.
 */
private const val PEEK_MAX_ROWS = 100

/**
 * The expanded state lives only in this composable, so the panel starts collapsed each time it
 * enters composition.
 */
@Composable
fun DebugLogPeek(modifier: Modifier = Modifier) {
    // The log manager comes from Koin, so every screen's peek reads and clears the same log.
    val log = koinInject<DebugLogManager>()
    // Entries are collected only while the lifecycle is at least started, so a backgrounded screen
    // does not recompose on each new entry.
    val entries by log.entries.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    var expanded by remember { mutableStateOf(false) }

    // End alignment keeps the wider panel and the small tile flush on the same side.
    Column(modifier = modifier.padding(12.dp), horizontalAlignment = Alignment.End) {
        // Expanding or collapsing fades the panel in and out rather than popping it.
        AnimatedVisibility(visible = expanded, enter = fadeIn(), exit = fadeOut()) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                tonalElevation = 3.dp,
                shadowElevation = 4.dp,
                modifier = Modifier.width(300.dp),
            ) {
                Column(Modifier.padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Debug log", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        // Flushing before export brings entries still pending into the copied
                        // text.
                        IconButton(onClick = {
                            log.flush()
                            clipboard.setText(AnnotatedString(log.exportAsText()))
                        }) { Icon(Icons.Default.ContentCopy, contentDescription = "Copy log") }
                    }
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 320.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // asReversed gives a newest-first view and take keeps the first 100; with
                        // 250 entries the list shows entries 250 down to 151. Keying by seq keeps
                        // rows stable as new entries arrive, provided seq values are unique.
                        items(entries.asReversed().take(PEEK_MAX_ROWS), key = { it.seq }) { entry ->
                            DebugLogLine(entry)
                        }
                    }
                    // Clearing goes through the manager, so the tile count drops along with the
                    // list.
                    PeekClearButton { log.clear() }
                }
            }
        }
        Surface(
            shape = RoundedCornerShape(50),
            tonalElevation = 3.dp,
            shadowElevation = 2.dp,
            modifier = Modifier.padding(top = 6.dp).clickable {
                // The flush happens only on opening; closing just hides the panel.
                if (!expanded) log.flush()
                expanded = !expanded
            },
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(Icons.Default.BugReport, contentDescription = "Debug log")
                // The count is the full list size, not the capped number of rows shown.
                Text(entries.size.toString(), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
private fun DebugLogLine(entry: DebugLogEntry) {
    // Each direction gets its own glyph, and the exhaustive when makes a new direction fail to
    // compile until it is given one.
    val arrow = when (entry.direction) {
        DebugLogEntry.Direction.IN -> "\u25C0"
        DebugLogEntry.Direction.OUT -> "\u25B6"
        DebugLogEntry.Direction.EVENT -> "\u25CF"
    }
    // The bracketed node prefix is left out when the entry has no short name.
    val node = if (entry.nodeShortName.isNotEmpty()) "[${entry.nodeShortName}] " else ""
    // Monospace keeps the times aligned down the list, and two lines bound a long summary.
    Text(
        "${formatTimeHHMMSS(entry.timestampMs)} $arrow $node${entry.summary}",
        fontFamily = FontFamily.Monospace,
        fontSize = 11.sp,
        maxLines = 2,
    )
}

/** The clear action under a peek's expanded list. */
@Composable
fun PeekClearButton(onClick: () -> Unit) {
    // The top padding separates the button from the list above it.
    FilledTonalButton(onClick = onClick, modifier = Modifier.padding(top = 6.dp)) {
        Icon(Icons.Default.DeleteSweep, contentDescription = null)
        Text("Clear", modifier = Modifier.padding(start = 6.dp))
    }
}
