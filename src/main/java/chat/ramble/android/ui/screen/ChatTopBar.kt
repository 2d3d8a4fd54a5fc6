/*
 * Builds the top app bar for a chat screen entirely from state the caller hoists and passes in.
 * The title slot hands most of that state to ChatTopBarTitle, and the navigation slot hands onBack to
 * ChatTopBarBackButton. The actions slot is assembled here: a TX warning, share and settings buttons when a
 * channel is open, and an overflow menu when a DM contact is present. The bar owns no state
 * itself. It only sets the MutableState flags the caller reads, and because it reads each State's
 * value inside the slot lambdas, those slots recompose when the values change.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import chat.ramble.domain.model.ChannelEnvironmentPanel
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.ChatViewModel
import chat.ramble.viewmodel.ContactRouteCandidate

import kotlinx.coroutines.CoroutineScope

/**
 * Holds nothing but the invoke operator, so an instance is called like a composable function.
 */
class ChatTopBar {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(currentChatItems: State<List<ChatItem>>, scope: CoroutineScope, listState: LazyListState, currentHasOlder: State<Boolean>, dmContactId: String?, title: String, channel: State<ChatViewModel.ChannelSlot?>, nodeProtocol: State<NodeProtocol?>, onBack: () -> Unit, environmentPanel: State<ChannelEnvironmentPanel?>, isTelemetryChannel: State<Boolean>, nodeNetworkName: State<String>, sendToTag: State<String?>, sendSettingsLabel: State<String?>, showChannelSettings: MutableState<Boolean>, dmViaRoute: State<ContactRouteCandidate?>, dmContact: State<Contact?>, vm: ChatViewModel, showViaSheet: MutableState<Boolean>, onNavigateToContactDetail: (String) -> Unit, channelId: String?, txEnabled: State<Boolean?>, channelShare: State<ChatViewModel.ChannelShare?>, showChannelShare: MutableState<Boolean>, showOverflowMenu: MutableState<Boolean>, isConnected: State<Boolean>) {
        TopAppBar(
            title = {
                ChatTopBarTitle(currentChatItems, scope, listState, currentHasOlder, dmContactId, title, channel, nodeProtocol, onBack, environmentPanel, isTelemetryChannel, nodeNetworkName, sendToTag, sendSettingsLabel, showChannelSettings, dmViaRoute, dmContact, vm, showViaSheet, onNavigateToContactDetail)
            },
            navigationIcon = {
                ChatTopBarBackButton(onBack)
            },
            actions = {
                // An unknown TX state (null) shows no warning
                if (txEnabled.value == false) {
                    // Shown only when txEnabled is exactly false, since null and true both skip
                    // the warning.
                    androidx.compose.material3.Text(
                        text = "TX DISABLED",
                        color = Color.Red,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(end = 4.dp)
                    )
                }
                if (channelId != null && channelShare.value != null) {
                    // Needs both a channel id and a loaded share value, so a channel whose share
                    // is still null shows no share button.
                    IconButton(onClick = { showChannelShare.value = true }) {
                        ShareChannelIcon()
                    }
                }
                if (channelId != null) {
                    // Any open channel gets a settings button, while a DM (channelId null) gets
                    // none.
                    IconButton(onClick = { showChannelSettings.value = true }) {
                        ChannelSettingsIcon()
                    }
                }
                if (dmContact.value != null) {
                    // The Box gives the DropdownMenu the icon button as its anchor, so the menu
                    // opens next to that button.
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { showOverflowMenu.value = true }) {
                            OverflowMenuIcon()
                        }
                        // Expansion follows showOverflowMenu, and dismissing the menu sets the
                        // flag back to false.
                        DropdownMenu(expanded = showOverflowMenu.value, onDismissRequest = { showOverflowMenu.value = false }) {
                            // Each item clears showOverflowMenu before acting so the menu closes.
                            // The contact is read again at click time, so if it has become null
                            // the click does nothing.
                            DropdownMenuItem(
                                text = { ContactDetailsMenuLabel() },
                                onClick = {
                                    showOverflowMenu.value = false
                                    dmContact.value?.let { onNavigateToContactDetail(it.id) }
                                }
                            )
                            // The traceroute entry appears only for the one node protocol compared
                            // here, and other protocols get just the contact-detail entry.
                            if (nodeProtocol.value == NodeProtocol.MESHTASTIC) {
                                // Disabled while isConnected is false. It calls vm.sendTraceroute
                                // with the contact id and the fixed value 7.
                                DropdownMenuItem(
                                    text = { TracerouteMenuLabel() },
                                    onClick = {
                                        showOverflowMenu.value = false
                                        dmContact.value?.let { vm.sendTraceroute(it.id, 7) }
                                    },
                                    enabled = isConnected.value
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}
