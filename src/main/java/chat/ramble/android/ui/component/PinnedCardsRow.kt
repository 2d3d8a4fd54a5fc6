/*
 * Lays out a row of pinned-item stacks, one per contact, at absolute x offsets inside a
 * fixed-height box, and animates each stack between hidden, collapsed and expanded geometry. The
 * top-level composable owns all mode state: the id of the one expanded stack and the set of stacks
 * hidden for the moment by scrolling. Each stack reads its mode through peekModeOf and writes
 * changes back only through applyMode, which also reports changes to the persisted hidden flag
 * through the caller's callbacks. Width helpers are shared by row placement, stack sizing,
 * backdrop sizing and card placement, so their arithmetic must stay consistent.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.ui.text.style.TextOverflow
import chat.ramble.android.ui.screen.InlineOsmMap
import chat.ramble.android.ui.screen.PositionHistoryMap
import chat.ramble.android.ui.screen.buildHistoryStops
import chat.ramble.android.ui.util.rememberNowMs
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.PinType
import chat.ramble.domain.model.PinnedItem
import chat.ramble.domain.model.PinnedItemKind
import chat.ramble.domain.model.PinnedStack
import chat.ramble.util.MessageImages
import chat.ramble.util.relativeTime
import kotlin.math.abs
import kotlin.math.roundToInt

/** The three display states of a pinned stack. */
private enum class PeekMode { HIDDEN, COLLAPSED, EXPANDED }

/**
 * All sizes below are shared by the footprint, fan, backdrop and card geometry, so changing one
 * shifts several layouts at once.
 */
private val AVATAR_SIZE = 40.dp
private val STACK_PEEK = 22.dp
/**
 * Avatar column width once a stack is expanded: cards start after the avatar plus a 6dp gap.
 */
private val STACK_PEEK_OPEN = AVATAR_SIZE + 6.dp
private val STACK_DROP = 14.dp
/**
 * The whole row is lifted by this amount, and the backdrop is grown upward by the same amount to
 * cover the gap.
 */
private val STACK_TUCK = 7.dp
private val STACK_INSET = 6.dp
private val CARD_WIDTH = 92.dp
private val CARD_MAX_H = 68.dp
private val CARD_STAGGER = 6.dp
private val CARD_STAGGER_V = 3.dp
private val ROW_GAP = 8.dp
private val STACK_GAP = 14.dp
private val SCREEN_MARGIN = 12.dp
private val SCREEN_MARGIN_START = 36.dp
private val HISTORY_HEIGHT = 150.dp
/**
 * A drag must travel more than this along its main axis to change the mode.
 */
private val SCRUB_HOTZONE = 30.dp
// A drag shorter than this in both directions is ignored.
private val SCRUB_MIN = 15.dp
/**
 * Line cap for text previews on a card, which ends with an ellipsis when cut.
 */
private const val PREVIEW_MAX_LINES = 3

/**
 * Width a stack takes in the row for a mode: the avatar plus its slivers when hidden, otherwise
 * the fanned cards.
 */
private fun stackFootprint(layers: Int, peek: PeekMode): Dp = when (peek) {
    // With 3 items a hidden stack takes 40 + 4*3 + 2 = 54dp; the last sliver ends at 52dp. A
    // collapsed or expanded stack takes 22 + 92 + 6*2 = 126dp, exactly where the last fanned card
    // ends.
    PeekMode.HIDDEN -> AVATAR_SIZE + 4.dp * layers + 2.dp
    else -> STACK_PEEK + CARD_WIDTH + CARD_STAGGER * (layers - 1)
}

/**
 * History-map width: the space left of the row after the margins and the avatar column, capped at 280dp.
 */
private fun historyCardWidth(scrollWidth: Dp): Dp {
    // On a 400dp-wide row this is 400 - 36 - 12 - 46 = 306dp, capped to 280dp; on a 360dp row it
    // is 266dp. A very narrow row can give a width below zero.
    val barSpace = scrollWidth - SCREEN_MARGIN_START - SCREEN_MARGIN - STACK_PEEK_OPEN
    return minOf(barSpace, 280.dp)
}

/**
 * Width of an expanded stack: the avatar column plus its cards side by side, or the history map
 * for a position stack.
 */
private fun expandedFan(stack: PinnedStack, scrollWidth: Dp): Dp {
    // A position stack shows one history map instead of its cards, so its width does not depend on
    // the item count.
    if (stack.type == PinType.POSITION) return STACK_PEEK_OPEN + historyCardWidth(scrollWidth)
    val n = stack.items.size
    // For 3 cards: 46 + 92*3 + 8*2 = 338dp.
    return STACK_PEEK_OPEN + CARD_WIDTH * n + ROW_GAP * (n - 1)
}

/** Effective peek mode: only one stack is expanded; otherwise honor the hide flag and the scrub auto-hide. */
private fun peekModeOf(opened: String?, autoHidden: Set<String>, stack: PinnedStack): PeekMode = when {
    // The hide flag wins over `opened`, so a hidden stack whose id is still stored never shows as
    // expanded.
    opened == stack.contact.id && !stack.hidden -> PeekMode.EXPANDED
    stack.hidden || stack.contact.id in autoHidden -> PeekMode.HIDDEN
    else -> PeekMode.COLLAPSED
}

/** Apply a mode: track the expanded stack and report hide and reveal changes. */
private fun applyMode(
    stack: PinnedStack, mode: PeekMode,
    onHide: (PinnedStack) -> Unit, onReveal: (PinnedStack) -> Unit,
    opened: MutableState<String?>, autoHidden: MutableState<Set<String>>,
) {
    val id = stack.contact.id
    // Because only one id is stored, expanding another stack closes the previous one; leaving
    // expanded clears the id only when it belongs to this stack.
    if (mode == PeekMode.EXPANDED) opened.value = id else if (opened.value == id) opened.value = null
    // Any deliberate change supersedes a transient scrub-hide.
    autoHidden.value = autoHidden.value - id
    // The callbacks fire only when the persisted flag must change, so reapplying the same mode
    // does not report again.
    if (mode == PeekMode.HIDDEN && !stack.hidden) onHide(stack)
    // If the mode is not hidden and the stack is flagged hidden, report a reveal so the persisted
    // flag is lifted.
    if (mode != PeekMode.HIDDEN && stack.hidden) onReveal(stack)
}

/**
 * The strip of pinned stacks along the top of a chat, one stack per contact with the contact's
 * avatar and its pinned cards.
 *
 * Each stack is in one of three modes: hidden (the avatar with thin slivers), collapsed (cards fanned
 * beside the avatar) or expanded (cards side by side, or the location history for a position stack).
 * Only one stack is expanded at a time.
 *
 * - Tapping the avatar cycles collapsed -> expanded -> hidden -> collapsed; a long press opens its menu.
 * - Tapping a card expands a collapsed stack, reveals a hidden one, or scrolls to the card's message
 *   when expanded.
 * - Swiping right opens a stack, left closes it; up hides it, down opens it.
 *
 * When the latest pinned message of a collapsed stack comes into view, the stack is hidden for the
 * time being and shown again once that message leaves the view.
 *
 * @param visibleMessageIds ids of the messages currently shown in the list.
 */
@Composable
fun PinnedStacksRow(
    stacks: List<PinnedStack>,
    visibleMessageIds: Set<String>,
    onHide: (PinnedStack) -> Unit,
    onReveal: (PinnedStack) -> Unit,
    onOpenContact: (Contact) -> Unit,
    onScrollTo: (String) -> Unit,
    onOpenHistory: (PinnedStack) -> Unit,
    onMessageLongPress: (Message) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Contact id of the single expanded stack, or null when none is.
    val opened = remember { mutableStateOf<String?>(null) }
    // Stacks the scrub auto-hid. Held apart from the persisted `hidden` flag so both unwind on their own.
    val autoHidden = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Last seen rendered state, kept on a plain map so updating it never re-runs the effect below.
    val prevVisible = remember { HashMap<String, Boolean>() }
    // Keys of each stack's latest item, used as an effect key so that a new or removed pin re-runs
    // the visibility check.
    val latestKey = stacks.map { it.latest.key }

    // Keyed on the rendered set and the pinned set so a change in either re-evaluates; the map is read
    // but never keyed, keeping the effect from restarting on its own update.
    LaunchedEffect(visibleMessageIds, latestKey) {
        // Changes are made on a copy and written back at the end.
        val nextAuto = autoHidden.value.toMutableSet()
        for (stack in stacks) {
            val id = stack.contact.id
            // A stack whose latest item has no message counts as not visible.
            val nowVisible = stack.latest.message?.let { it.id in visibleMessageIds } ?: false
            // A stack seen for the first time counts as previously not visible, so a message
            // already on screen at first run still triggers the auto-hide.
            val wasVisible = prevVisible[id] ?: false
            // A pinned message newly rendered: tuck only an already-collapsed (quiet) stack.
            if (nowVisible && !wasVisible &&
                peekModeOf(opened.value, autoHidden.value, stack) == PeekMode.COLLAPSED
            ) nextAuto.add(id)
            // Scrubbed back off: lift the auto-hide we placed.
            if (!nowVisible && wasVisible) nextAuto.remove(id)
        }
        // Reflect the latest scroll so the next delta has a baseline.
        prevVisible.clear()
        // The baseline is rebuilt from scratch, so it holds only the stacks present now.
        for (stack in stacks) prevVisible[stack.contact.id] = stack.latest.message?.let { it.id in visibleMessageIds } ?: false
        // Drop state for stacks that left or un-pinned, then write once (only when it changed).
        nextAuto.retainAll(prevVisible.keys)
        // Writing only when the set changed avoids a needless recomposition.
        if (nextAuto != autoHidden.value) autoHidden.value = nextAuto
    }

    // At most one stack can match, since `opened` holds a single id.
    val stackOpen = stacks.firstOrNull { peekModeOf(opened.value, autoHidden.value, it) == PeekMode.EXPANDED }
    // Taller when an expanded position stack shows its history map.
    val rowHeight = STACK_DROP + (if (stackOpen?.type == PinType.POSITION) HISTORY_HEIGHT else CARD_MAX_H) + STACK_INSET + 6.dp
    val animatedRowHeight by animateDpAsState(
        targetValue = rowHeight,
        label = "pinnedRowHeight",
    )

    // Explicit container with per-stack offsets.
    BoxWithConstraints(modifier.fillMaxWidth().offset(y = -STACK_TUCK).height(animatedRowHeight)) {
        val scrollWidth = maxWidth
        // Running x position; each stack is placed after the footprints of those before it.
        var left = SCREEN_MARGIN_START
        stacks.forEach { stack ->
            val peek = peekModeOf(opened.value, autoHidden.value, stack)
            // Shift an expanded stack left so its wider fan fits on screen, but never past the leading margin.
            val slotLeft = if (peek == PeekMode.EXPANDED)
                // On a 400dp row with the stack starting at 200dp and a 338dp fan: min(200, 400 -
                // 12 - 338 = 50) = 50, then max(36, 50) = 50dp. If the fan is wider than the
                // space, the leading margin wins and the fan runs off the end.
                maxOf(SCREEN_MARGIN_START, minOf(left, scrollWidth - SCREEN_MARGIN - expandedFan(stack, scrollWidth)))
            else left
            // An expanded stack still advances by its collapsed footprint, so later stacks keep
            // their places and the expanded fan is drawn over them.
            left += stackFootprint(stack.items.size, peek) + STACK_GAP
            // Keying by contact id keeps each stack's animation and menu state attached to that
            // contact when stacks are added, removed or reordered.
            key(stack.contact.id) {
                // The offset springs toward the target, so stacks slide when a neighbour changes
                // mode.
                val animatedOffset by animateDpAsState(slotLeft, spring(stiffness = 400f), label = "peekX")
                PinnedPeek(
                    stack = stack,
                    peek = peek,
                    scrollWidth = scrollWidth,
                    rowHeight = rowHeight,
                    onSetMode = { applyMode(stack, it, onHide, onReveal, opened, autoHidden) },
                    onOpenContact = { onOpenContact(stack.contact) },
                    onScrollTo = onScrollTo,
                    onOpenHistory = { onOpenHistory(stack) },
                    onMessageLongPress = onMessageLongPress,
                    modifier = Modifier.offset(x = animatedOffset, y = 0.dp).zIndex(if (peek == PeekMode.EXPANDED) 1f else 0f),
                )
            }
        }
    }
}

/** One stack: its backdrop, its cards and the contact's avatar with its menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PinnedPeek(
    stack: PinnedStack,
    peek: PeekMode,
    scrollWidth: Dp,
    rowHeight: Dp,
    onSetMode: (PeekMode) -> Unit,
    onOpenContact: () -> Unit,
    onScrollTo: (String) -> Unit,
    onOpenHistory: () -> Unit,
    onMessageLongPress: (Message) -> Unit,
    modifier: Modifier,
) {
    // True only while a position stack shows its history map in place of cards.
    val wideOpen = stack.type == PinType.POSITION && peek == PeekMode.EXPANDED
    // Opening moves hidden to collapsed and anything else to expanded; from expanded this
    // reapplies expanded, which still clears a scrub auto-hide.
    val nextOpen = if (peek == PeekMode.HIDDEN) PeekMode.COLLAPSED else PeekMode.EXPANDED
    // Closing moves expanded to collapsed and anything else to hidden.
    val nextClosed = if (peek == PeekMode.EXPANDED) PeekMode.COLLAPSED else PeekMode.HIDDEN
    val cycle = when (peek) { PeekMode.COLLAPSED -> PeekMode.EXPANDED; PeekMode.EXPANDED -> PeekMode.HIDDEN; PeekMode.HIDDEN -> PeekMode.COLLAPSED }
    // Expanded stacks take the wider of the two widths so the box holds the full fan or map.
    val width = maxOf(stackFootprint(stack.items.size, peek), if (peek == PeekMode.EXPANDED) expandedFan(stack, scrollWidth) else 0.dp)
    // The detector is keyed on the mode so it restarts with the current nextOpen and nextClosed
    // targets.
    val scrub = Modifier.pointerInput(peek) {
        val hotzonePx = SCRUB_HOTZONE.toPx()
        val minPx = SCRUB_MIN.toPx()
        // Drag totals are summed over the whole gesture and classified once, at the end.
        var scrubDx = 0f; var scrubDy = 0f
        // Each drag change is consumed, so the card and avatar click handlers do not also fire for
        // a drag.
        detectDragGestures(
            onDragStart = { scrubDx = 0f; scrubDy = 0f },
            onDragEnd = {
                // Only classify an actual drag; short travel is ignored.
                if (abs(scrubDx) >= minPx || abs(scrubDy) >= minPx) {
                    // The larger axis decides: dx = 40px, dy = 10px is horizontal and opens; dx =
                    // 20px, dy = 5px passes the minimum but stays under the hotzone, so nothing
                    // changes.
                    if (abs(scrubDx) > abs(scrubDy)) {
                        // Right opens, left closes. A horizontal drag inside the hotzone does
                        // nothing.
                        when { scrubDx > hotzonePx -> onSetMode(nextOpen); scrubDx < -hotzonePx -> onSetMode(nextClosed) }
                    } else {
                        // Upward hides for any mode; downward opens.
                        when { scrubDy < -hotzonePx -> onSetMode(PeekMode.HIDDEN); scrubDy > hotzonePx -> onSetMode(nextOpen) }
                    }
                }
            },
            onDrag = { change, drag -> change.consume(); scrubDx += drag.x; scrubDy += drag.y },
        )
    }
    // The avatar drops down in line with the cards when the stack is expanded.
    val avatarOffset by animateDpAsState(if (peek == PeekMode.EXPANDED) STACK_DROP else 0.dp, spring(stiffness = 400f), label = "avatarY")

    // The box has the row's full height so cards, backdrop and avatar share one coordinate space.
    Box(modifier = modifier.size(width = width, height = rowHeight)) {
        // Drawn first and at zIndex -10, so it sits behind every card.
        PeekContainer(stack, peek, wideOpen, scrollWidth)
        // Earlier items draw on top of later ones.
        stack.items.forEachIndexed { index, item ->
            key(item.key) {
                // The same scrub modifier is passed to every card and to the avatar, so a swipe
                // works from any part of the stack.
                PeekLayer(
                    stack = stack,
                    item = item,
                    layer = index,
                    peek = peek,
                    showHistory = wideOpen,
                    scrollWidth = scrollWidth,
                    onScrub = scrub,
                    onPeek = {
                        when (peek) {
                            // On a collapsed stack, a card tap only expands it. Scrolling needs a
                            // second tap once it is expanded.
                            PeekMode.COLLAPSED -> onSetMode(PeekMode.EXPANDED)
                            // Items without a message do nothing when tapped.
                            PeekMode.EXPANDED -> (item.message)?.let { onScrollTo(it.id) }
                            // A tap on a hidden sliver brings back the fan rather than expanding
                            // at once.
                            PeekMode.HIDDEN -> onSetMode(PeekMode.COLLAPSED)
                        }
                    },
                    onLongPress = {
                        if (peek == PeekMode.EXPANDED && !wideOpen) item.message?.let(onMessageLongPress)
                    },
                    onOpenHistory = onOpenHistory,
                )
            }
        }
        // Read once here so the avatar ring uses the same surface colour as the backdrop.
        val frameColor = MaterialTheme.colorScheme.surface
        Box(
            modifier = Modifier.zIndex(10f).offset(y = avatarOffset),
        ) {
            // Menu state is per stack, remembered inside the contact's key block.
            var contactMenu by remember { mutableStateOf(false) }
            // The avatar takes the same scrub gestures as the cards; a tap steps through the cycle
            // and a long press opens the menu.
            Box(
                Modifier
                    .size(AVATAR_SIZE)
                    .shadow(2.dp, CircleShape)
                    .border(2.dp, frameColor, CircleShape).then(scrub).combinedClickable(onClickLabel = "Show pinned ${stack.contact.displayName}", onClick = { onSetMode(cycle) }, onLongClick = { contactMenu = true })
                    .semantics { customActions = listOf(CustomAccessibilityAction("Contact Details") { onOpenContact(); true }) },
            ) { ContactAvatar(stack.contact, size = AVATAR_SIZE, showPresence = false) }
            // Both items close the menu before running their action.
            DropdownMenu(expanded = contactMenu, onDismissRequest = { contactMenu = false }) {
                DropdownMenuItem(text = { Text("Contact Details") }, onClick = { contactMenu = false; onOpenContact() }, leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) })
                // Location history is offered only for position stacks.
                if (stack.type == PinType.POSITION) DropdownMenuItem(text = { Text("Location History") }, onClick = { contactMenu = false; onOpenHistory() }, leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null) })
            }
        }
    }
}

/** The translucent backdrop behind a stack's cards; it fades out when the stack is hidden. */
@Composable
private fun PeekContainer(stack: PinnedStack, peek: PeekMode, showHistory: Boolean, scrollWidth: Dp) {
    // A hidden stack keeps the collapsed width, so fading the alpha, not shrinking, is what makes
    // the backdrop disappear.
    val contentWidth = if (peek == PeekMode.EXPANDED) expandedFan(stack, scrollWidth)
    else stackFootprint(stack.items.size, PeekMode.COLLAPSED)
    val targetW = contentWidth + STACK_INSET * 2
    // Normal height: 7 + 14 + 68 + 6*2 = 101dp.
    val targetH = STACK_TUCK + STACK_DROP + (if (showHistory) HISTORY_HEIGHT else CARD_MAX_H) + STACK_INSET * 2
    val spring = spring<Dp>(stiffness = 400f)
    val w by animateDpAsState(targetW, spring, label = "containerW")
    val h by animateDpAsState(targetH, spring, label = "containerH")
    val alpha by animateFloatAsState(if (peek != PeekMode.HIDDEN) 1f else 0f, label = "containerAlpha")
    val shape = RoundedCornerShape(
        topStart = 0.dp,
        topEnd = 0.dp,
        bottomEnd = 10.dp + STACK_INSET,
        bottomStart = 10.dp + STACK_INSET,
    )
    // The negative offset reaches past the stack's box by the inset on the left and by the inset
    // plus tuck at the top, reaching the lifted top edge.
    Box(
        Modifier
            .zIndex(-10f)
            .offset(x = -STACK_INSET, y = -STACK_INSET - STACK_TUCK)
            .size(w, h)
            .alpha(alpha)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.78f), shape)
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f), shape),
    )
}

/** One card of a stack; only the cards shown for the current mode carry content. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PeekLayer(
    stack: PinnedStack,
    item: PinnedItem,
    layer: Int,
    peek: PeekMode,
    showHistory: Boolean,
    scrollWidth: Dp,
    onScrub: Modifier,
    onPeek: () -> Unit,
    onLongPress: () -> Unit,
    onOpenHistory: () -> Unit,
) {
    // Target geometry for the mode: position and size of this card.
    val spring = spring<Dp>(stiffness = 400f)
    // Defaults are those of a full card at the origin; each mode overrides only what differs.
    var cardX = 0.dp; var cardY = 0.dp; var cardW = CARD_WIDTH; var cardH = CARD_MAX_H
    when (peek) {
        PeekMode.HIDDEN -> {
            // Ghost: thin slivers peeking out beside the avatar.
            val step = (AVATAR_SIZE - 18.dp)
            // Layer 0 gives x = 22 + 4 = 26, y = 4, height 32dp; layer 1 gives x = 30, y = 6,
            // height 28dp. Each sliver is 4dp shorter and 2dp lower.
            cardX = step + 4.dp * (layer + 1); cardY = 4.dp + 2.dp * layer; cardW = 18.dp; cardH = AVATAR_SIZE - 8.dp - 4.dp * layer
        }
        PeekMode.COLLAPSED -> {
            // Fan: beside the avatar, shifted right and down per layer.
            cardX = STACK_PEEK + CARD_STAGGER * layer
            // Layer 2 sits at y = 14 + 6 = 20dp.
            cardY = STACK_DROP + CARD_STAGGER_V * layer
            // Layer 2 is 68 - 12 = 56dp tall, so it ends at y = 76dp, 6dp lower than the top
            // card's 82dp.
            cardH = CARD_MAX_H - CARD_STAGGER_V * 2 * layer
        }
        PeekMode.EXPANDED -> {
            if (showHistory) {
                // Every layer gets the same map geometry and stacks on top of the others; only
                // layer 0 stays visible.
                cardX = STACK_PEEK_OPEN; cardY = STACK_DROP; cardW = historyCardWidth(scrollWidth); cardH = HISTORY_HEIGHT
            } else {
                // Cards are 100dp apart (8dp gap plus 92dp width); layer 2 starts at 46 + 200 =
                // 246dp.
                cardX = STACK_PEEK_OPEN + (ROW_GAP + CARD_WIDTH) * layer; cardY = STACK_DROP
            }
        }
    }
    // All four values spring together, so a mode change morphs each card from its old geometry to
    // the new one.
    val aX by animateDpAsState(cardX, spring, label = "cardX")
    val aY by animateDpAsState(cardY, spring, label = "cardY")
    val aW by animateDpAsState(cardW, spring, label = "cardW")
    val aH by animateDpAsState(cardH, spring, label = "cardH")
    // With the history map showing, only the first card stays visible; the others fade out.
    val contentOut = showHistory && layer > 0
    // A faded card keeps its click and scrub handlers; the cards are still drawn below the top
    // one.
    val alpha by animateFloatAsState(if (contentOut) 0f else 1f, label = "cardAlpha")
    val shape = RoundedCornerShape(10.dp)

    Box(
        modifier = Modifier
            .zIndex(-layer.toFloat())
            .offset(x = aX, y = aY)
            .size(aW, aH)
            .alpha(alpha)
            .shadow(3.dp, shape)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .then(onScrub)
            .combinedClickable(onClick = onPeek, onLongClick = onLongPress),
    ) {
        // Collapsed shows only the top card, expanded every card (or just the first for the history map), hidden none.
        val showContent = when (peek) { PeekMode.COLLAPSED -> layer == 0; PeekMode.EXPANDED -> !(showHistory && layer != 0); PeekMode.HIDDEN -> false }
        // Cards without content are still drawn as blank surfaces, which form the visible fan and
        // slivers.
        if (showContent) {
            // With the history map every visible layer shows the stack's map, not the item's own
            // face.
            if (showHistory) HistoryContent(stack, onOpenHistory) else CardContent(item)
        }
    }
}

/** Face of a single pinned item: a map, an image or the message text, with its age. */
@Composable
private fun CardContent(item: PinnedItem) {
    // Fills the card so the age label can be pinned to its bottom-end corner.
    Box(Modifier.fillMaxSize()) {
        when (item.kind) {
            PinnedItemKind.POSITION -> {
                // A position item without a position draws only the age label.
                item.position?.let { position ->
                    key(position.latitude, position.longitude) {
                        // Keyed on the coordinates so a changed position builds a new map instead
                        // of reusing the old one's state.
                        InlineOsmMap(
                            (position.latitude * 1e7).roundToInt(),
                            (position.longitude * 1e7).roundToInt(),
                        )
                    }
                    // Placed after the map so it sits on top of it and catches its touches.
                    MapTouchShield()
                }
            }
            PinnedItemKind.IMAGE -> {
                // The decoded bitmap is kept until the image text changes.
                item.image?.let { part ->
                    val bitmap = remember(part.text) { messageImageBitmap(part) }
                    // Crop fills the card while keeping the aspect ratio, trimming what overflows.
                    // FilterQuality.None scales by picking the nearest pixel, without smoothing.
                    Image(bitmap, "Image", Modifier.fillMaxSize(), contentScale = ContentScale.Crop, filterQuality = FilterQuality.None)
                }
            }
            PinnedItemKind.TEXT -> {
                Text(
                    MessageImages.previewText(item.message?.body.orEmpty()),
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = PREVIEW_MAX_LINES,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Declared last, so the label draws over the map, image or text.
        PinAge(item.timestampMs, Modifier.align(Alignment.BottomEnd))
    }
}

/**
 * Expanded face of a position stack: the route map, a button that opens the full location history,
 * and the age of the latest pin.
 */
@Composable
private fun HistoryContent(stack: PinnedStack, onOpenHistory: () -> Unit) {
    // Prefer the contact's current position, else the last history sample; with neither, draw nothing.
    val anchorLastSample = stack.positionHistory.lastOrNull()
    // The early return happens only when there is no contact position and no history sample. E7
    // values are scaled back to degrees, so 475000000 becomes 47.5.
    val latitude = stack.contact.position?.latitude ?: ((anchorLastSample ?: return).latitudeE7 * 1e-7)
    // Same fallback and scaling as for the latitude.
    val longitude = stack.contact.position?.longitude ?: ((anchorLastSample ?: return).longitudeE7 * 1e-7)
    val history = stack.positionHistory
    val atMs = stack.contact.positionUpdatedMs
    // The stops are rebuilt only when the history, the anchor point or its time changes.
    val stops = remember(history, latitude, longitude, atMs) { buildHistoryStops(latitude, longitude, atMs, history) }
    Box(Modifier.fillMaxSize()) {
        PositionHistoryMap(stops, false, false, Modifier.fillMaxSize())
        // The card itself is clickable, so the map's touches are swallowed here.
        MapTouchShield()
        // A 28dp round button in the top-end corner that opens the full location history.
        Surface(onClick = onOpenHistory, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(28.dp), shape = CircleShape, tonalElevation = 3.dp) {
            Icon(Icons.Default.Info, contentDescription = null)
        }
        // Shows the age of the stack's latest pin, not the age of the contact's position.
        PinAge(stack.latest.timestampMs, Modifier.align(Alignment.BottomEnd))
    }
}

/** Swallow pointer input on the map so a stray touch (or a scrub) doesn't also fire the card's tap. */
@Composable
private fun MapTouchShield() {
    // Must be declared after the map so it is on top and gets events first.
    Box(
        Modifier.fillMaxSize().pointerInput(Unit) {
            // The loop runs until the box leaves the composition, consuming every change of every
            // event.
            awaitPointerEventScope { while (true) { awaitPointerEvent().changes.forEach { it.consume() } } }
        },
    )
}

/** Relative age label; nothing is shown for a missing timestamp. */
@Composable
private fun PinAge(timestampMs: Long, modifier: Modifier) {
    // Zero or negative timestamps count as missing.
    if (timestampMs <= 0L) return
    // The relative label changes as the remembered time changes, with no new timestamp needed.
    val nowMs = rememberNowMs()
    // The label is computed from the pin time and the current time.
    val age = relativeTime(timestampMs, nowMs)
    Text(
        text = age,
        modifier = modifier.padding(3.dp).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f), RoundedCornerShape(50)).padding(horizontal = 4.dp, vertical = 1.dp),
        style = MaterialTheme.typography.labelSmall,
    )
}
