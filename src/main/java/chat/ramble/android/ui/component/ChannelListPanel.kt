/*
 * Renders a network's channel list as a lazy column of tappable rows, ending with an icon legend
 * and an "Edit Channels" action. NetworkChannelList walks the channels in order and passes each
 * one's category and selection state to ChannelRow. ChannelRow works out the name, icon, tint,
 * badge, preview line and timestamp from one ChannelListItem, and keeps its own state for the
 * touch highlight and the long-press menu. Read changes and selection go back to the caller only
 * through callbacks, so the caller owns all list data. The legend uses one list of entries for
 * both the inline strip and its detail dialog.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.ExperimentalLayoutApi

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.ramble.android.ui.util.compactLabel
import chat.ramble.android.ui.util.rememberRelativeTime
import chat.ramble.android.ui.util.telemetryChannelIcon
import chat.ramble.android.ui.util.telemetryChannelTint
import chat.ramble.domain.model.ChannelCategory
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.rowBadge
import chat.ramble.util.MessageImages
import chat.ramble.viewmodel.ChannelListItem
import chat.ramble.viewmodel.ChannelState
import chat.ramble.viewmodel.sendTag
import chat.ramble.viewmodel.ChannelCategorySelector

/**
 * Used both as the top padding that opens a new category group and as the space above the divider
 * before the legend, so the two gaps always match.
 */
private val CHANNEL_GROUP_GAP = 14.dp

/**
 * Keeps the order given in channels and inserts no headers: groups show only as extra spacing
 * where the category changes. Read changes go to onSetRead as the conversation id plus the desired
 * read flag. A row is highlighted as selected only when its conversationId equals
 * selectedConversationId, and a null id highlights no row.
 */
@Composable
fun NetworkChannelList(
    channels: List<ChannelListItem>,
    tint: Color,
    onChannelSelected: (ChannelListItem) -> Unit,
    onSetRead: (String, Boolean) -> Unit,
    onEditChannels: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    selectedConversationId: String? = null,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier,
        contentPadding = contentPadding,
    ) {
        // Items are keyed by conversationId, so each id must be unique in the list, because
        // LazyColumn throws on duplicate keys. The key also keeps each row's remembered menu and
        // highlight state attached to its channel when the list reorders.
        itemsIndexed(
            channels,
            key = { _, channel -> channel.conversationId },
        ) { index, channel ->
            // Espaço extra quando a categoria muda em relação ao canal anterior.
            val groupGap = if (index > 0 && channels.categoryAt(index) != channels.categoryAt(index - 1))
                // Example: with categories PUBLIC, PUBLIC, HASHTAG, only index 2 gets the 14 dp
                // top gap. Index 0 never does, because of the index > 0 guard.
                CHANNEL_GROUP_GAP
            else
                0.dp
            // The same categoryAt result used for the gap check is passed as kind, so the spacing
            // and the icon choice always agree.
            ChannelRow(
                channel = channel,
                kind = channels.categoryAt(index),
                tint = tint,
                selected = channel.conversationId == selectedConversationId,
                onClick = { onChannelSelected(channel) },
                onSetRead = { read -> onSetRead(channel.conversationId, read) },
                modifier = Modifier.padding(top = groupGap),
            )
        }
        // This trailing item is always emitted, so the legend and the edit action still show when
        // there are no channels.
        item {
            Column {
                // The divider is drawn only when at least one row sits above it, so an empty list
                // starts directly with the legend.
                if (channels.isNotEmpty()) {
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.22f),
                        modifier = Modifier.padding(top = CHANNEL_GROUP_GAP),
                    )
                }
                ChannelIconLegend(tint = tint)
                EditChannelsRow(onEditChannels)
            }
        }
    }
}

/**
 * Builds a full-width tappable row with the click area applied before the padding, so the padded
 * margin is tappable too.
 */
@Composable
private fun EditChannelsRow(onEditChannels: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onEditChannels)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Edit Channels",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun SendTag(sendTag: String) {
    // Shows a small monospace pill with an arrow before the tag. The semantics override gives
    // screen readers a spoken phrase instead of the arrow symbol.
    Text(text = "→ $sendTag", style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, modifier = Modifier.background(color = MaterialTheme.colorScheme.surfaceContainerHighest, shape = CircleShape).padding(horizontal = 5.dp, vertical = 1.dp).semantics { this.contentDescription = "Sends to $sendTag" })
}

/**
 * Builds one channel row from a ChannelListItem. Besides its own menu and highlight state, it
 * keeps nothing, and it reports through onClick and onSetRead.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChannelRow(
    channel: ChannelListItem,
    kind: ChannelCategory,
    tint: Color,
    onClick: () -> Unit,
    onSetRead: (Boolean) -> Unit,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Slot 0 with an empty name is shown as "Primary", and later steps dim and italicise it.
    val isServerBrowseable = channel.slotIndex == 0 && channel.channel.name.isEmpty()
    val isCarried = channel.isCarried
    val name = when {
        isServerBrowseable -> "Primary"
        // Only one leading "#" is removed, so "#news" shows as "news". The check applies only to
        // HASHTAG channels.
        kind == ChannelCategory.HASHTAG && channel.channel.name.startsWith("#") -> channel.channel.name.drop(1)
        else -> channel.channel.name
    }
    // isCarried false appends "(disconnected)", and the name is also shown italic and in the
    // variant colour further down.
    val displayName = if (!isCarried) "$name (disconnected)" else name
    // Telemetry tint wins over everything else. The caller's tint is used only for carried PUBLIC
    // channels, and every other case falls back to the theme's variant colour.
    val iconTint = when {
        channel.isTelemetryChannel -> telemetryChannelTint(channel.telemetry)
        kind == ChannelCategory.PUBLIC && isCarried -> tint
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    val isLive = channel.state == ChannelState.LIVE
    val showMuted = channel.notificationLevel == ChannelNotificationLevel.MUTE
    // Further down, a positive count shows a numbered badge and the dot flag is checked only when
    // the count is zero.
    val badge = channel.notificationLevel.rowBadge(channel.unreadCount, channel.mentionUnreadCount)
    // The menu opens on long-press and closes on dismiss or after a menu choice.
    val contextMenuOpen = remember { mutableStateOf(false) }
    // Rastro de toque: realça a linha inteira enquanto ela é tocada; o alpha
    // animado só é lido na fase de desenho (drawBehind).
    val touchTrail = remember { mutableStateOf(false) }
    // Both selection and the touch trail lead to the same 0.12 alpha and fade in or out over 120
    // ms. A row that is selected and touched does not get darker.
    val highlightAlpha by animateFloatAsState(
        targetValue = if (selected || touchTrail.value) 0.12f else 0f,
        animationSpec = tween(durationMillis = 120),
        label = "channelRowHighlight",
    )
    val highlightColor = MaterialTheme.colorScheme.onSurface

    Box {
        // Telemetry text takes priority over the message preview. When both are null, no
        // supporting slot is passed and the row stays on one line.
        val supportingLine = channel.telemetry?.let { snapshot -> snapshot.compactLabel(channel.temperatureUnit) }
            ?: channel.preview?.let { preview ->
                val prefix = if (preview.isOutgoing) "You: " else ""
                // Outgoing previews get a "You: " prefix before the body is passed through
                // previewText.
                prefix + MessageImages.previewText(preview.body)
            }
        // The start padding comes before alpha and drawBehind, so the highlight sits inside it.
        // Because alpha comes first in the chain, a muted row's highlight is also drawn at half
        // strength. The transparent container colour is what lets the drawn highlight show, since
        // the list item itself paints no selection.
        ListItem(
            modifier = modifier
                .padding(start = 5.dp)
                .alpha(if (showMuted) 0.5f else 1f)
                // Realce desenhado com inset fixo (horizontal e vertical) para não
                // encostar nas linhas vizinhas.
                .drawBehind {
                    // Skips drawing entirely while the animation rests at zero.
                    if (highlightAlpha > 0f) {
                        val highlightHorizontalInsetPx = 6.dp.toPx()
                        val highlightVerticalInsetPx = 2.dp.toPx()
                        // Example: a row of 360 x 72 dp gets a rounded rectangle of 348 x 68 dp
                        // placed at (6, 2) dp, with 10 dp corners.
                        drawRoundRect(
                            color = highlightColor.copy(alpha = highlightAlpha),
                            topLeft = androidx.compose.ui.geometry.Offset(
                                highlightHorizontalInsetPx,
                                highlightVerticalInsetPx,
                            ),
                            size = androidx.compose.ui.geometry.Size(
                                size.width - highlightHorizontalInsetPx * 2,
                                size.height - highlightVerticalInsetPx * 2,
                            ),
                            cornerRadius = CornerRadius(10.dp.toPx()),
                        )
                    }
                }
                // Não-consumidor (PointerEventPass.Initial): só observa o toque para
                // acender a linha e deixa o clique/long-press passar ao combinedClickable.
                .pointerInput(Unit) {
                    // Keyed on Unit, the gesture loop lives as long as the row. It writes only to
                    // the remembered state holder, so it never needs to restart when the row
                    // recomposes.
                    awaitEachGesture {
                        // requireUnconsumed = false together with the Initial pass lets this
                        // handler see the press before combinedClickable, which sits later in the
                        // chain, without depending on whether that click handler consumes it.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        touchTrail.value = true
                        // Apaga só quando todos os ponteiros soltam.
                        do {
                            val pointerEvent = awaitPointerEvent(PointerEventPass.Initial)
                        } while (pointerEvent.changes.any { it.pressed })
                        touchTrail.value = false
                    }
                }
                .combinedClickable(onClick = onClick, onLongClick = { contextMenuOpen.value = true }),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            headlineContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val ringColor = MaterialTheme.colorScheme.onSurfaceVariant
                    // Only LIVE channels get the dashed ring.
                    val dottedRingModifier = if (isLive) {
                        // In the 20 dp box the ring radius is 10 + 2 = 12 dp. The dashes are 1 dp
                        // on and 3 dp off with round caps, which draws them as dots.
                        Modifier.drawBehind { drawCircle(color = ringColor, radius = size.width / 2 + 2.dp.toPx(), style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Round,
pathEffect = PathEffect.dashPathEffect(floatArrayOf(1.dp.toPx(), 3.dp.toPx()), 0f))) }
                    } else {
                        Modifier
                    }
                    Box(modifier = Modifier.size(20.dp).then(dottedRingModifier), contentAlignment = Alignment.Center) {
                        // Icon priority goes telemetry first, then position, then the category
                        // icon. Because the when covers all three categories, it stays exhaustive
                        // with no else branch.
                        Icon(imageVector = if (channel.isTelemetryChannel) telemetryChannelIcon(channel.telemetry) else if (channel.isPositionChannel) Icons.Default.Place else when (kind) {
ChannelCategory.PUBLIC -> Icons.Default.Public
ChannelCategory.HASHTAG -> Icons.Default.Tag
// The description uses the enum constant name, for example "PUBLIC, live only".
ChannelCategory.PRIVATE -> Icons.Default.Lock }, modifier = Modifier.size(14.dp), tint = iconTint, contentDescription = if (isLive) "${kind.name}, live only" else kind.name)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // weight(1f, fill = false) lets a long name shrink and end in an ellipsis
                    // while the send tag and precision label stay visible. A short name still
                    // takes only its own width.
                    Text(
                        text = displayName,
                        style = MaterialTheme.typography.bodyMedium,
                        color = when {
!isCarried -> MaterialTheme.colorScheme.onSurfaceVariant
isServerBrowseable -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
else -> MaterialTheme.colorScheme.onSurface
},
                        fontStyle = if (isCarried && !isServerBrowseable) FontStyle.Normal else FontStyle.Italic,
                        fontWeight = if (!showMuted && channel.unreadCount > 0) FontWeight.Bold else FontWeight.Normal,
                        overflow =  TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    val sendToTeam = channel.sendTag
                    // No chip or spacer is added when sendTag is null.
                    if (sendToTeam != null) {
                        Spacer(Modifier.width(6.dp))
                        SendTag(sendToTeam)
                    }
                    // The location icon and label appear only when a precision label is present.
                    channel.positionBroadcastPrecisionLabel?.let { label ->
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            text = label,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 2.dp)
                        )
                    }
                }
            },
            supportingContent = if (supportingLine != null) {
                {
                    Text(
                        text = supportingLine,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            } else {
                null
            },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A numbered badge takes precedence over the dot. When the count is zero and
                    // dot is false, no badge is shown at all.
                    when {
badge.count > 0 -> {
                            Badge(containerColor = MaterialTheme.colorScheme.primary,
contentColor = MaterialTheme.colorScheme.onPrimary) {
                                Text(
                                    badge.count.toString(),
style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        badge.dot -> Badge()
                    }
                    // With no timestamp, the empty text still takes the fixed 52 dp width, so
                    // times and badges line up across rows.
                    val relativeTime = channel.lastMessageTimestampMs?.let { rememberRelativeTime(it) } ?: ""
                    Text(
                        text = relativeTime,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                        modifier = Modifier.width(52.dp),
                        textAlign = TextAlign.End,
                        maxLines = 1,
                    )
                }
            }
        )

        // The menu is a sibling of the ListItem inside the Box, so it anchors to the row.
        DropdownMenu(
            expanded = contextMenuOpen.value,
            onDismissRequest = { contextMenuOpen.value = false },
        ) {
            // The menu is evaluated when it opens, so the label reflects the unread count at that
            // moment.
            val isUnread = channel.unreadCount > 0
            // The menu closes right after the callback, so each long-press applies at most one
            // change.
            MarkReadMenuItem(isUnread) { markRead -> onSetRead(markRead); contextMenuOpen.value = false }
        }
    }
}

/**
 * Passes the unread flag as the new read value: an unread channel sends true (mark read), and a
 * read one sends false (mark unread).
 */
@Composable
fun MarkReadMenuItem(unread: Boolean, onSetRead: (Boolean) -> Unit) {
    DropdownMenuItem(
        text = { Text(if (unread) "Mark as Read" else "Mark as Unread") },
        onClick = { onSetRead(unread) },
        leadingIcon = { Icon(if (unread) Icons.Default.Check else Icons.Default.Email, null) },
    )
}


/**
 * Builds the entry list on every composition and reuses it for the inline strip and the dialog, so
 * labels and glyphs cannot drift apart. Tapping anywhere on the strip opens the dialog.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChannelIconLegend(tint: Color) {
    var showDetails by remember { mutableStateOf(false) }
    /**
     * The telemetry entry uses telemetryChannelIcon(null), the icon for a channel with no
     * snapshot. The "Live only" entry pairs the hashtag icon with the dotted ring.
     */
    val entries = listOf(
        LegendEntry(Icons.Default.Public, "Public", "The common channel with a well-known default key. Accessible by anyone.", tint = tint),
        LegendEntry(Icons.Default.Tag, "Hashtag", "A channel with a simple key, knowing the name is sufficient to join. Consider public."),
        LegendEntry(Icons.Default.Lock, "Private", "A channel with a strong key, only those with the key can join."),
        LegendEntry(telemetryChannelIcon(null), "Telemetry", "Configured as a telemetry channel and prioritizes telemetry display."),
        LegendEntry(Icons.Default.Place, "Position", "Configured as a position channel and prioritizes position display."),
        LegendEntry(
            Icons.Default.Tag,
            "Live only",
            "A channel configured for this network but not held by the node. Messages are only received while the node is connected and not buffered by it while disconnected.",
            live = true,
        ),
    )

    /**
     * FlowRow wraps entries onto further lines on narrow screens and centres each line.
     */
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showDetails = true }
            .padding(horizontal = 24.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        entries.forEach { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                LegendGlyph(entry)
                Spacer(Modifier.width(6.dp))
                Text(
                    text = entry.label,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    if (showDetails) {
        // The dialog can be closed by the Close button or by dismissing it. Both just reset
        // showDetails.
        AlertDialog(
            onDismissRequest = { showDetails = false },
            confirmButton = { TextButton(onClick = { showDetails = false }) { Text("Close") } },
            title = { Text("Channel icons") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    entries.forEach { entry ->
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                LegendGlyph(entry)
                                Spacer(Modifier.width(8.dp))
                                Text(entry.label, style = MaterialTheme.typography.titleSmall)
                            }
                            Text(
                                text = entry.detail,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Draws one legend icon at 14 dp, adding a dashed ring when the entry is live.
 */
@Composable
private fun LegendGlyph(entry: LegendEntry) {
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    Icon(
        imageVector = entry.icon,
        contentDescription = null,
        modifier = if (entry.live) {
            Modifier
                .drawBehind {
                    drawCircle(
                        color = onSurfaceVariant,
                        radius = size.width / 2 + 4.dp.toPx(),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            cap = StrokeCap.Round,
                            pathEffect = PathEffect.dashPathEffect(
                                floatArrayOf(1.dp.toPx(), 3.dp.toPx()), 0f
                            )
                        )
                    )
                }
                .size(14.dp)
        } else {
            Modifier.size(14.dp)
        },
        tint = entry.tint ?: MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The category of the row at [index]. */
private fun List<ChannelListItem>.categoryAt(index: Int): ChannelCategory = ChannelCategorySelector(this[index])
