/*
 * The home screen's left rail: one coloured circle per active stored network (in the stored rail
 * order), an add button, the recent-DM circles, and the pane buttons for direct messages, contacts,
 * nodes and settings. Tapping a network selects it; long-pressing one and dragging it out of the
 * rail drops it, which plays the sink animation and deactivates the network (dropAnimation). The
 * recent-DM column hides on a downward drag (dragToHideRecentDms) and comes back when the DM pane
 * is opened; that choice is kept in the rail's shared preferences.
 */
package chat.ramble.android.ui.component

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.android.ui.screen.HomePane
import chat.ramble.domain.model.RailDmItem
import chat.ramble.domain.model.RailNetworkItem
import chat.ramble.viewmodel.ContactListViewModel
import chat.ramble.viewmodel.NetworkHomeViewModel
import chat.ramble.viewmodel.RailViewModel
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Diameter of a rail circle (network, recent DM, traceroute peek tile). */
val RAIL_ICON_SIZE = 44.dp

/** Vertical space between rail circles. */
val RAIL_ITEM_GAP = 10.dp

/**
 * With 44 dp circles this leaves 14 dp of space on each side, since (72 - 44) / 2 = 14.
 */
private val RAIL_WIDTH = 72.dp
/**
 * This is the shared-preferences file name and the key for the hidden flag. Renaming either one
 * loses the choice already saved on a device.
 */
private const val RAIL_PREFS = "network_rail"
private const val KEY_RECENT_DMS_HIDDEN = "recent_dms_hidden"

@Composable
fun NetworkRail(
    selected: HomePane,
    onSelectNetwork: (String) -> Unit,
    onOpenNetwork: (String) -> Unit,
    onOpenFullNetworks: () -> Unit,
    onSelectDms: () -> Unit,
    onSelectContacts: () -> Unit,
    onSelectNodes: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(0.dp),
) {
    val railVm = koinInject<RailViewModel>()
    val homeVm = koinInject<NetworkHomeViewModel>()
    val contactListVm = koinInject<ContactListViewModel>()
    // It is collected with lifecycle awareness, so the network list stops updating while the
    // lifecycle is below started.
    val networks by railVm.networks.collectAsStateWithLifecycle()
    // It is kept as a State object rather than a delegated value, so it can be handed to the DM
    // column, which reads the current list whenever it draws.
    val recentDms = railVm.recentDms.collectAsStateWithLifecycle()
    val activeNetworkId by homeVm.activeNetworkId.collectAsStateWithLifecycle()
    val unreadDms by contactListVm.unreadDmCounts.collectAsStateWithLifecycle()

    val context = LocalContext.current
    // Wrapping this in remember fetches the preferences object once for this composition instead
    // of on every recomposition.
    val railPrefs = remember { context.getSharedPreferences(RAIL_PREFS, Context.MODE_PRIVATE) }
    // The stored flag is read once to seed the state, and later changes go through
    // setRecentDmsHidden. A missing key reads as false, so the column starts visible.
    val recentDmsHidden = remember { mutableStateOf(railPrefs.getBoolean(KEY_RECENT_DMS_HIDDEN, false)) }
    // Networks dropped in this composition stay hidden while the deactivation is stored.
    val droppedIds = remember { mutableStateOf(emptySet<String>()) }
    // A null value means no drop is animating. Only the circle whose id matches reads the shared
    // sink value; every other circle reads 0.
    val sinkingId = remember { mutableStateOf<String?>(null) }
    // One Animatable is shared by all circles, which works because the guard in onDrop allows only
    // one drop at a time.
    val sink = remember { Animatable(0f) }
    // Coroutines in this scope are cancelled when the rail leaves composition, and that includes a
    // drop animation still in progress.
    val scope = rememberCoroutineScope()
    // The remember is keyed only on the preferences and the open callback. That is enough because
    // the hidden flag and the DM list are passed as State objects, so their values are read live.
    val dmColumn = remember(railPrefs, onOpenNetwork) {
        NetworkRailDmColumn(railPrefs, recentDmsHidden, recentDms, onOpenNetwork)
    }

    // The weighted inner column takes all the height left over, so the four nav items stay pinned
    // at the bottom while the circles scroll above them.
    Column(
        modifier = modifier
            .width(RAIL_WIDTH)
            .padding(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding())
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(RAIL_ITEM_GAP),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This is read as snapshot state, so adding an id to the set recomposes the list and
            // the dropped circle disappears.
            val dropped = getDroppedIds(droppedIds)
            for (item in networks) {
                if (!item.isActive || item.networkId in dropped) continue
                RailNetworkCircle(
                    item = item,
                    selected = selected == HomePane.NETWORK && item.networkId == activeNetworkId,
                    sinkProgress = { if (sinkingId.value == item.networkId) sink.value else 0f },
                    onClick = { onSelectNetwork(item.networkId) },
                    onDrop = {
                        // One drop at a time: a second drag during the animation is ignored.
                        if (sinkingId.value == null) {
                            // The id is set before the coroutine is launched. That makes the guard
                            // reject a second drop straight away and points sinkProgress at the
                            // shared animation.
                            setSinkingId(sinkingId, item.networkId)
                            scope.launch { dropAnimation(sink, item, railVm, droppedIds, sinkingId) }
                        }
                    },
                )
            }
            IconButton(onClick = onOpenFullNetworks) {
                Icon(Icons.Default.Add, contentDescription = "Add network")
            }
            // The DM column shows only when it is not hidden and has at least one DM, so an empty
            // list hides it even when it is not hidden.
            AnimatedVisibility(visible = !recentDmsHidden.value && recentDms.value.isNotEmpty()) {
                dmColumn(this)
            }
        }
        // This totals the counts over every entry. An empty list gives 0, and RailNavItem then
        // shows no badge.
        val dmBadge = unreadDms.sumOf { it.count }
        // The hidden flag is cleared and saved before onSelectDms runs, so the column is already
        // visible when the DM pane opens.
        RailNavItem(
            label = "DMs",
            icon = { Icon(Icons.Outlined.Email, contentDescription = null) },
            selected = selected == HomePane.DMS,
            badgeCount = dmBadge,
            onClick = {
                setRecentDmsHidden(railPrefs, recentDmsHidden, false)
                onSelectDms()
            },
        )
        RailNavItem("Contacts", { Icon(Icons.Outlined.Contacts, contentDescription = null) }, selected == HomePane.CONTACTS, 0, onSelectContacts)
        RailNavItem("Nodes", { Icon(Icons.Outlined.Router, contentDescription = null) }, selected == HomePane.NODES, 0, onSelectNodes)
        // Settings always passes selected = false, so the Settings item is never shown as
        // selected.
        RailNavItem("Settings", { Icon(Icons.Outlined.Settings, contentDescription = null) }, false, 0, onOpenSettings)
    }
}

@Composable
private fun RailNavItem(
    label: String,
    icon: @Composable () -> Unit,
    selected: Boolean,
    badgeCount: Int,
    onClick: () -> Unit,
) {
    // The badge appears only for counts above zero, so callers pass 0 to have no badge at all.
    NavigationRailItem(
        selected = selected,
        onClick = onClick,
        icon = {
            BadgedBox(badge = { if (badgeCount > 0) Badge { RailNavBadgeContent(badgeCount)(this) } }) { icon() }
        },
        label = { Text(label, fontSize = 11.sp) },
    )
}

/**
 * A network's circle: its short label on its colour, an outline while it is the selected network,
 * and its unread count (or dot) as a badge. It shrinks away as [sinkProgress] goes to 1.
 */
@Composable
private fun RailNetworkCircle(
    item: RailNetworkItem,
    selected: Boolean,
    sinkProgress: () -> Float,
    onClick: () -> Unit,
    onDrop: () -> Unit,
) {
    // An unselected circle still draws its ring, only in a transparent colour, so the circle's
    // geometry is the same whether or not it is selected.
    val ringColor = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    // The draw object is rebuilt only when the network colour or the ring colour changes.
    val draw = remember(item.colorArgb, ringColor) {
        NetworkCircleDraw(sinkProgress, Color(item.colorArgb).value.toLong(), ringColor.value.toLong())
    }
    // This is the horizontal drag offset in pixels. It belongs to each circle and goes back to 0
    // when a drag ends or is cancelled.
    val drag = remember { mutableFloatStateOf(0f) }
    // Light colours get black text and dark colours white. Yellow (1, 1, 0) scores 0.299 + 0.587 =
    // 0.886, which is above 0.6, so its text is black. Blue (0, 0, 1) scores 0.114, so its text is
    // white.
    val label = Color(item.colorArgb).let { if (it.luminanceApprox() > 0.6f) Color.Black else Color.White }
    BadgedBox(
        badge = {
            when {
                // A positive count takes priority over the dot. With neither, the circle has no
                // badge.
                item.badge.count > 0 -> Badge { RailNavBadgeContent(item.badge.count)(this) }
                item.badge.dot -> Badge()
            }
        },
    ) {
        // translationX is read inside the graphicsLayer block, so dragging updates only the layer
        // and does not recompose. Because the layer comes before the clip and the drawing, they
        // all move together.
        Box(
            modifier = Modifier
                .size(RAIL_ICON_SIZE)
                .graphicsLayer { translationX = drag.floatValue }
                .clip(CircleShape)
                .drawBehind { draw(this) }
                .semantics {
                    contentDescription = item.shortLabel
                    this.selected = selected
                }
                .pointerInput(item.networkId) {
                    // Dragged further than one circle to either side when released counts as a
                    // drop; anything shorter springs back.
                    detectDragGesturesAfterLongPress(
                        onDragEnd = {
                            if (kotlin.math.abs(drag.floatValue) > RAIL_ICON_SIZE.toPx()) onDrop()
                            drag.floatValue = 0f
                        },
                        onDragCancel = { drag.floatValue = 0f },
                        onDrag = { change, amount ->
                            change.consume()
                            drag.floatValue += amount.x
                        },
                    )
                }
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // Alpha is also read at draw time, so the label fades with every animation frame
            // without any recomposition.
            Text(
                item.shortLabel,
                color = label,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                modifier = Modifier.graphicsLayer { alpha = 1f - sinkProgress() },
            )
        }
    }
}

/** A recent DM's circle on the rail: the contact's avatar, opening the conversation. */
@Composable
internal fun RailDmCircle(item: RailDmItem, onClick: () -> Unit) {
    // The clip comes before clickable, so the touch ripple stays inside the circle.
    ContactAvatar(
        contact = item.contact,
        size = RAIL_ICON_SIZE,
        modifier = Modifier.clip(CircleShape).clickable(onClick = onClick),
        showPresence = false,
    )
}

/**
 * Draws a network circle in [primary] shrunk by the sink progress, with a ring in [secondary]
 * around it (transparent when the network is not selected).
 */
internal fun networkRailDraw(valueProvider: () -> Float, primary: Long, secondary: Long, scope: DrawScope): Any {
    with(scope) {
        // Clamping keeps the radius between 0 and its full size even if the progress value goes
        // past 0 or 1.
        val progress = valueProvider().coerceIn(0f, 1f)
        val full = size.minDimension / 2f
        val ringWidth = 3.dp.toPx()
        // For a 44 px square with a 3 px ring, full is 22, so the fill radius is 19 at progress 0
        // and 9.5 at progress 0.5. The ring is drawn at 20.5 with a 3 px stroke, which covers 19
        // to 22, so an unshrunk fill meets the ring's inner edge exactly.
        val radius = (full - ringWidth) * (1f - progress)
        // Converting from Long back to ULong keeps the bit pattern, so a colour packed with
        // Color.value.toLong() comes back unchanged.
        drawCircle(Color(primary.toULong()), radius = radius, center = Offset(size.width / 2f, size.height / 2f))
        drawCircle(
            Color(secondary.toULong()),
            radius = full - ringWidth / 2f,
            center = Offset(size.width / 2f, size.height / 2f),
            style = Stroke(width = ringWidth),
        )
    }
    return Unit
}

/**
 * This is a weighted sum of the colour's channels, giving a value from 0 to 1.
 */
private fun Color.luminanceApprox(): Float = 0.299f * red + 0.587f * green + 0.114f * blue

internal fun getDroppedIds(droppedIds: MutableState<Set<String>>): Set<String> = droppedIds.value

/**
 * This replaces the whole set, so a caller adds an id by passing a new set, for example old + id.
 * Readers of the state then recompose.
 */
internal fun setDroppedIds(droppedIds: MutableState<Set<String>>, value: Set<String>) {
    droppedIds.value = value
}

/**
 * Setting null marks that no drop is animating, which lets the next drop through the guard in
 * onDrop.
 */
internal fun setSinkingId(sinkingId: MutableState<String?>, value: String?) {
    sinkingId.value = value
}

/** Shows or hides the recent-DM column and keeps the choice in [railPrefs]. */
internal fun setRecentDmsHidden(railPrefs: SharedPreferences, recentDmsHidden: MutableState<Boolean>, hidden: Boolean) {
    // The state changes first so the column reacts at once. apply() updates the preferences in
    // memory right away and writes them to disk in the background.
    recentDmsHidden.value = hidden
    railPrefs.edit().putBoolean(KEY_RECENT_DMS_HIDDEN, hidden).apply()
}
