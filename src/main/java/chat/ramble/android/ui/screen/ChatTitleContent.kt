/*
 * Draws the title area of a chat screen in one of three layouts. A channel header is shown when
 * both a channel slot and the node protocol are known. A direct-message header is shown when a
 * contact id is given, and a plain title is shown otherwise. ChatTitleContent keeps State handles
 * and callbacks passed in by its caller and reads them inside invoke, so each recomposition shows
 * their latest values. Tapping the title scrolls the message list through scrollToFirstUnread,
 * tapping the network name calls onBack, and the pills only write true into MutableState flags
 * shared with the caller.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import chat.ramble.android.ui.util.ChannelType
import chat.ramble.android.ui.util.channelType
import chat.ramble.android.ui.util.icon
import chat.ramble.android.ui.util.telemetryChannelIcon
import chat.ramble.android.ui.util.telemetryChannelTint
import chat.ramble.domain.model.ChannelEnvironmentPanel
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.ChatViewModel
import chat.ramble.viewmodel.ContactRouteCandidate
import kotlinx.coroutines.CoroutineScope

/**
 * Takes State handles instead of plain values, so reading .value inside invoke registers the read
 * with Compose and recomposes the header when any of them change. Only title and dmContactId stay
 * fixed for the life of an instance.
 */
internal class ChatTitleContent(
    private val channel: State<ChatViewModel.ChannelSlot?>,
    private val nodeProtocol: State<NodeProtocol?>,
    private val title: String,
    private val dmContactId: String?,
    private val environmentPanel: State<ChannelEnvironmentPanel?>,
    private val nodeNetworkName: State<String>,
    private val currentChatItems: State<List<ChatItem>>,
    private val currentHasOlder: State<Boolean>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val isTelemetryChannel: State<Boolean>,
    private val sendToTag: State<String?>,
    private val sendSettingsLabel: State<String?>,
    private val showChannelSettings: MutableState<Boolean>,
    private val dmViaRoute: State<ContactRouteCandidate?>,
    private val showViaSheet: MutableState<Boolean>,
    private val onNavigateToContactDetail: (String) -> Unit,
    private val onBack: () -> Unit,
    private val dmContact: State<Contact?>,
    private val vm: ChatViewModel,
) {
    /**
     * As an invoke operator, an instance is called like a composable function. The channel layout
     * wins over the DM layout whenever both a channel and a protocol are present, even if
     * dmContactId is also set.
     */
    @Composable
    operator fun invoke() {
        // Both values are read once here, so the branch test and the body below see the same
        // snapshot.
        val ch = channel.value
        val protocol = nodeProtocol.value
        if (ch != null && protocol != null) {
            // The channel type picks the default icon and decides whether a leading "#" is
            // stripped from the name.
            val kind = channelType(ch.channel, protocol)
            // An unnamed channel at slot 0 is shown as an italic "Primary".
            val isPrimarySlot = ch.channel.name.isEmpty() && ch.assignment?.slotIndex == 0
            // For example, a hashtag channel named "#news" shows "news", while a non-hashtag
            // channel keeps its "#". An unnamed channel outside slot 0 stays empty, which hides
            // the name text and drops the separator after the network name.
            val chName = when {
                isPrimarySlot -> "Primary"
                kind == ChannelType.HASHTAG && ch.channel.name.startsWith("#") -> ch.channel.name.drop(1)
                else -> ch.channel.name
            }
            Row(
                modifier = Modifier.clickable {
                    scrollToFirstUnread(
                        scope = scope,
                        currentChatItems = currentChatItems,
                        listState = listState,
                        currentHasOlder = currentHasOlder,
                    )
                },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A null assignment counts as not live.
                val live = ch.assignment?.isLive == true
                // The colour is captured here because MaterialTheme can only be read during
                // composition, not inside the drawBehind lambda.
                val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
                // Telemetry channels take their icon from the latest environment reading. When
                // there is no panel, null is passed through.
                val icon = if (isTelemetryChannel.value) {
                    telemetryChannelIcon(environmentPanel.value?.latest)
                } else {
                    kind.icon
                }
                // The icon gets a content description only when it is live, so that state is
                // announced. Otherwise the icon is treated as decorative.
                Icon(
                    imageVector = icon,
                    contentDescription = if (live) "Live only" else null,
                    modifier = Modifier
                        .size(16.dp)
                        .then(
                            if (live) Modifier.drawBehind {
                                // The radius is half the icon width plus 4dp, so the 16dp icon
                                // gets a ring of radius 12dp. The ring uses 1dp dashes with 3dp
                                // gaps and round caps, which draws it as a dotted circle.
                                drawCircle(
                                    color = onSurfaceVariant,
                                    radius = size.width / 2f + 4.dp.toPx(),
                                    style = Stroke(
                                        width = 1.dp.toPx(),
                                        cap = StrokeCap.Round,
                                        pathEffect = PathEffect.dashPathEffect(
                                            floatArrayOf(1.dp.toPx(), 3.dp.toPx()),
                                            0f,
                                        ),
                                    ),
                                )
                            } else Modifier,
                        ),
                    tint = if (isTelemetryChannel.value) {
                        // The tint follows the same telemetry choice as the icon, so both come
                        // from the same reading.
                        telemetryChannelTint(environmentPanel.value?.latest)
                    } else {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                    },
                )
                if (nodeNetworkName.value.isNotEmpty()) {
                    // The " · " separator is added only when a channel name follows. If the name
                    // is empty, just the network name is shown.
                    val networkLabel = if (chName.isNotEmpty()) {
                        "${nodeNetworkName.value} · "
                    } else {
                        nodeNetworkName.value
                    }
                    Text(
                        text = networkLabel,
                        modifier = Modifier.clickable { onBack() },
                        maxLines = 1,
                    )
                }
                if (chName.isNotEmpty()) {
                    Text(
                        text = chName,
                        fontStyle = if (isPrimarySlot) FontStyle.Italic else FontStyle.Normal,
                        color = if (isPrimarySlot) MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified,
                        maxLines = 1,
                    )
                }
                // The send-to tag appears as a capsule, because a corner size of 50 percent fully
                // rounds the ends. It is prefixed with an arrow and set in monospace.
                sendToTag.value?.let { tag ->
                    Text(
                        text = "→ $tag",
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontFamily = FontFamily.Monospace,
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .background(
                                color = MaterialTheme.colorScheme.surfaceVariant,
                                shape = RoundedCornerShape(50),
                            )
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    )
                }
                // The pill only sets showChannelSettings to true. Nothing in this class sets it
                // back to false.
                sendSettingsLabel.value?.let { label ->
                    SendSettingsPill(label = label, onClick = { showChannelSettings.value = true })
                }
            }
        } else if (dmContactId != null) {
            // The route candidate is read once, so the test and the pill below use the same value.
            val candidate = dmViaRoute.value
            val contactId = dmContactId
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The click lambda is remembered and keyed on the four values it captures. The
                // same lambda is reused across recompositions until one of them changes.
                val dmTitleClick = remember(currentChatItems, scope, listState, currentHasOlder) {
                    {
                        scrollToFirstUnread(
                            scope = scope,
                            currentChatItems = currentChatItems,
                            listState = listState,
                            currentHasOlder = currentHasOlder,
                        )
                    }
                }
                Row(
                    modifier = Modifier.clickable(onClick = dmTitleClick),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    )
                    // In the DM layout a name always follows, so the separator is always added
                    // after the network name.
                    if (nodeNetworkName.value.isNotEmpty()) {
                        Text(
                            text = "${nodeNetworkName.value} · ",
                            modifier = Modifier.clickable { onBack() },
                            maxLines = 1,
                        )
                    }
                    val contact = dmContact.value
                    // The title is used when there is no contact or the contact's displayName is
                    // null.
                    Text(contact?.displayName ?: title, maxLines = 1)
                    // APRS: the pill opens a destination-tag dropdown.
                    if (nodeProtocol.value == NodeProtocol.APRS) {
                        // For APRS the pill opens a local dropdown instead of channel settings.
                        // Because showDropdown is remembered inside this let, its open state is
                        // lost if the label becomes null.
                        sendSettingsLabel.value?.let { label ->
                            val showDropdown = remember { mutableStateOf(false) }
                            Box { // Anchors the dropdown directly under the pill.
                                SendSettingsPill(
                                    label = label,
                                    onClick = { showDropdown.value = true },
                                )
                                // The menu closes itself on dismiss by resetting the same local
                                // flag the pill sets.
                                DropdownMenu(
                                    expanded = showDropdown.value,
                                    onDismissRequest = { showDropdown.value = false },
                                ) {
                                    ChatScreenDropdownContent(
                                        vm = vm,
                                        showDropdown = showDropdown,
                                    )
                                }
                            }
                        }
                    }
                    // MeshCore uses the same settings flag as the channel header. Under any other
                    // protocol except APRS, the DM header shows no pill even when a label exists.
                    if (nodeProtocol.value == NodeProtocol.MESHCORE) {
                        sendSettingsLabel.value?.let { label ->
                            SendSettingsPill(
                                label = label,
                                onClick = { showChannelSettings.value = true },
                            )
                        }
                    }
                }
                // The second row is shown only when a route candidate exists. Without one, the
                // outbound path button is not shown either.
                if (candidate != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        DmViaPill(
                            candidate = candidate,
                            onClick = { showViaSheet.value = true },
                        )
                        // The weighted spacer pushes the outbound path button to the end of the
                        // row, 8dp in from the edge.
                        Spacer(modifier = Modifier.weight(1f))
                        // The outbound path button is left out for Meshtastic nodes. It opens the
                        // contact detail through the callback passed in.
                        if (nodeProtocol.value != NodeProtocol.MESHTASTIC && contactId != null) {
                            DmOutboundPathButton(
                                contactId = contactId,
                                onNavigateToContactDetail = onNavigateToContactDetail,
                            )
                        }
                    }
                }
            }
        } else {
            // This fallback is used when the channel or the protocol is null and no DM contact id
            // was given.
            Text(title)
        }
    }
}
