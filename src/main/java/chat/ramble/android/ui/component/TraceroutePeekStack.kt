/*
 * Draws a trailing-edge rail of traceroute peeks that switches between a collapsed, staggered deck
 * of avatar tiles and an expanded panel listing each traceroute. TraceroutePeekStack owns the
 * expanded flag and one drag state, which the deck and the panel both read so they line up at the
 * same vertical position. The deck and each panel row share StatusChip, and statusLabel supplies
 * the text used both in the deck's accessibility label and in each row. Collapsing always happens
 * before onOpen or onClear is called, so the caller never sees an action while the panel is still
 * open.
 */
package chat.ramble.android.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AltRoute
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import chat.ramble.android.ui.util.rememberRelativeTime
import chat.ramble.domain.model.TraceroutePeekItem
import chat.ramble.domain.model.TraceroutePeekStatus

// A staggered deck of traceroute peeks that slides in from the trailing rail. Tap a single
// item → onOpen; tap a multi-item deck → expanded list; tap the scrim → collapse.

private val TRACE_PEEK_EDGE_INSET = 18.dp
/**
 * Vertical step between stacked tiles; with three items the deck is RAIL_ICON_SIZE + 68dp tall and
 * tiles sit at y = 68, 34 and 0 dp.
 */
private val TRACE_PEEK_PITCH = 34.dp
/**
 * Horizontal step added per index, so tiles 0, 1 and 2 sit at x = 18, 21 and 24 dp from the deck's
 * leading edge.
 */
private val TRACE_PEEK_STAGGER = 3.dp
private val TRACE_PEEK_PANEL_WIDTH = 272.dp

/**
 * The expandable traceroute rail. Empty [items] show nothing. [onOpen] opens a traceroute;
 * [onClear], when given, adds a clear button below the expanded list.
 */
@Composable
fun TraceroutePeekStack(
    items: List<TraceroutePeekItem>,
    onOpen: (TraceroutePeekItem) -> Unit,
    modifier: Modifier = Modifier,
    onClear: (() -> Unit)? = null,
) {
    // Local state, so it resets to collapsed whenever this composable leaves composition; it is
    // not cleared when items empty, so the panel reappears expanded if items return while it was
    // open.
    var expanded by remember { mutableStateOf(false) }
    // One drag state feeds both the deck's drag modifier and the panel's offset, so the expanded
    // panel opens where the deck was dragged to.
    val dragState = rememberPeekDrag("traceroute")

    // Requiring a non-empty list keeps an empty panel and scrim from ever showing, whatever the
    // flag holds.
    val showExpanded = expanded && items.isNotEmpty()

    if (showExpanded) {
        // Scrim: tapping empty space collapses the panel.
        val interactionSource = remember { MutableInteractionSource() }
        // Emitted before the rail, so it draws beneath the deck and panel and only taps outside
        // them reach it.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { expanded = false },
                )
                .background(Color.Black.copy(alpha = 0.16f)),
        )
    }

    BoxWithConstraints(modifier) {
        // Maximum height in pixels, handed to the drag helpers, presumably to bound the vertical
        // position.
        val containerHeight = constraints.maxHeight
        // Collapsed deck: a single item opens directly, several expand the list.
        val showCollapsed = !showExpanded && items.isNotEmpty()
        // Both visibility blocks slide by their own full width, so the deck and the panel leave
        // and enter past the trailing edge.
        AnimatedVisibility(
            visible = showCollapsed,
            enter = slideInHorizontally { it } + fadeIn(),
            exit = slideOutHorizontally { it } + fadeOut(),
        ) {
            Deck(
                items = items,
                onClick = {
                    val single = items.singleOrNull()
                    if (single != null) onOpen(single) else expanded = true
                },
                modifier = Modifier.peekDraggable(dragState, containerHeight),
            )
        }
        // Expanded list.
        AnimatedVisibility(
            visible = showExpanded,
            enter = slideInHorizontally { it } + fadeIn(),
            exit = slideOutHorizontally { it } + fadeOut(),
        ) {
            // End alignment keeps the panel and the optional clear button flush with the trailing
            // edge.
            Column(
                modifier = Modifier.peekPanelOffset(dragState, containerHeight),
                horizontalAlignment = Alignment.End,
            ) {
                // Collapses first, so the panel is already hidden when the caller opens the
                // traceroute.
                Panel(items = items, onOpen = { item ->
                    expanded = false
                    onOpen(item)
                })
                // The clear button is added only when onClear is non-null; it also collapses the
                // panel before calling onClear.
                onClear?.let { PeekClearButton { expanded = false; it() } }
            }
        }
    }
}

// MARK: - Collapsed deck

@Composable
private fun Deck(
    items: List<TraceroutePeekItem>,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val single = items.singleOrNull()
    // With one item the label names the contact and its status, for example "Traceroute to Ana,
    // Answered in 1.2 s"; otherwise it only gives the count.
    val accessibilityLabel = when {
        single != null -> "Traceroute to ${single.contact.displayName}, ${statusLabel(single)}"
        else -> "${items.size} traceroutes"
    }
    val interactionSource = remember { MutableInteractionSource() }
    // The box is one icon wide, but the tile offsets push each tile toward the trailing side, so
    // tiles draw partly past this width; offsets do not change the measured size.
    Box(
        modifier
            .width(RAIL_ICON_SIZE)
            .height(RAIL_ICON_SIZE + TRACE_PEEK_PITCH * (items.size - 1).coerceAtLeast(0))
            // Keep system gestures from taking touches on the deck.
            .systemGestureExclusion()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // Merged descendants let the whole deck read as a single button with this label,
                // and the chip icons add nothing since their descriptions are null.
                contentDescription = accessibilityLabel
                role = Role.Button
            },
    ) {
        // Index 0 sits lowest and on top; later items stack upward and step further in.
        items.forEachIndexed { i, item ->
            Box(
                Modifier
                    .offset(
                        x = TRACE_PEEK_EDGE_INSET + TRACE_PEEK_STAGGER * i,
                        y = TRACE_PEEK_PITCH * (items.size - 1 - i),
                    )
                    .zIndex((items.size - i).toFloat()),
            ) { PeekTile(item) }
        }
    }
}

/** Avatar with the status chip overlaid on its top-leading corner. */
@Composable
private fun PeekTile(item: TraceroutePeekItem) {
    Box {
        ContactAvatar(item.contact, RAIL_ICON_SIZE)
        // StatusChip's own negative offset pulls the badge up and left, over the avatar's
        // top-leading corner.
        StatusChip(status = item.status, modifier = Modifier.align(Alignment.TopStart))
    }
}

/** Small status badge. Shared by [PeekTile] and [PeekRow] so the deck tile and its expanded
 *  row show the exact same progress ring / check / warning. */
@Composable
private fun StatusChip(status: TraceroutePeekStatus, modifier: Modifier = Modifier) {
    // The surface-coloured circle separates the badge from the avatar it overlaps.
    Box(
        modifier
            .offset(x = (-4).dp, y = (-4).dp)
            .size(18.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center,
    ) {
        // The when has a branch for every status, so adding a status means adding a branch here as
        // well.
        when (status) {
            TraceroutePeekStatus.IN_FLIGHT -> CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                strokeWidth = 2.dp,
            )
            TraceroutePeekStatus.SUCCEEDED -> Icon(
                Icons.Default.Check,
                contentDescription = null,
                tint = Color(0xFF4CAF50),
                modifier = Modifier.size(14.dp),
            )
            TraceroutePeekStatus.TIMED_OUT -> Icon(
                Icons.Default.Warning,
                contentDescription = null,
                tint = Color(0xFFFF9800),
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

// MARK: - Expanded list

@Composable
private fun Panel(
    items: List<TraceroutePeekItem>,
    onOpen: (TraceroutePeekItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.width(TRACE_PEEK_PANEL_WIDTH),
        shape = RoundedCornerShape(14.dp),
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        Column {
            // A divider goes before every row except the first, so n items give n - 1 dividers.
            items.forEachIndexed { index, item ->
                if (index > 0) {
                    // The end padding stops the divider short of the panel's trailing edge.
                    HorizontalDivider(
                        modifier = Modifier.padding(end = 54.dp),
                    )
                }
                PeekRow(item, onClick = { onOpen(item) })
            }
        }
    }
}

@Composable
private fun PeekRow(item: TraceroutePeekItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactAvatar(item.contact, 32.dp)
        // Weight gives this column the space left after the avatar, chip and time, so a long name
        // is ellipsized instead of pushing those off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.contact.displayName,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Route icon followed by the same status text the deck uses for its accessibility
            // label.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.AltRoute,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(12.dp),
                )
                Text(
                    statusLabel(item),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Shared chip with the deck tile above — same composable, not a parallel re-implementation.
        StatusChip(item.status)
        // The elapsed time since the traceroute started, from rememberRelativeTime, goes at the
        // far trailing end of the row.
        Text(
            rememberRelativeTime(item.startedAtMs),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The when is an expression over the status enum, so every status must map to a label.
 */
private fun statusLabel(item: TraceroutePeekItem): String = when (item.status) {
    TraceroutePeekStatus.IN_FLIGHT -> "Tracing…"
    // Rounds milliseconds to tenths of a second with a floor of 0.1 s. 1234 ms gives 12.34, which
    // rints to 12 and prints "1.2 s". 40 ms gives 0.4, which rints to 0, is raised to 1 and prints
    // "0.1 s". rint rounds halves to even, so 1250 ms gives "1.2 s". A null round trip falls back
    // to plain "Answered".
    TraceroutePeekStatus.SUCCEEDED ->
        item.roundTripMs?.let { "Answered in ${it.toDouble().div(100).let { v -> Math.rint(v).coerceAtLeast(1.0) / 10 }} s" }
            ?: "Answered"
    TraceroutePeekStatus.TIMED_OUT -> "No reply"
}
