/*
 * Connects the home screen to navigation. It reads the current pane and open channel id from
 * shared MutableState and passes them to MainScreen. Each MainScreen callback either calls
 * navController.navigate with a route built by a Screen helper or writes to shared state. The
 * callbacks are passed by position, so their order must match MainScreen's parameter list.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.HomePane
import chat.ramble.android.ui.screen.MainScreen
import chat.ramble.viewmodel.ContactsTabUiState
import chat.ramble.viewmodel.NetworkHomeViewModel

@Composable
internal fun MainScreenRoute(
    homePane: MutableState<HomePane>,
    navController: NavHostController,
    infrastructureTab: ContactsTabUiState,
    networkHomeVm: NetworkHomeViewModel,
    openChannelId: MutableState<String?>,
) {
    // Reading .value during composition subscribes this route to both states, so a write from the
    // callbacks below recomposes it with the new pane or channel.
    val pane = homePane.value
    val channelId = openChannelId.value
    // Not every callback navigates: the one that copies activeNetworkId into
    // infrastructureTab.selectedNetworkId only points the contacts tab at the network active in
    // the view model. ContactDetail is reached with true from one callback and with the contact id
    // alone from another.
    MainScreen(
        pane,
        { newPane -> homePane.value = newPane },
        { openedChannelId ->
            // Remember the opened channel before navigating to it
            openChannelId.value = openedChannelId
            navController.navigate(Screen.Chat.channelRoute(openedChannelId))
        },
        { contactId -> navController.navigate(Screen.Chat.dmRoute(contactId)) },
        { networkId, protocol -> navController.navigate(Screen.AddNode.createRoute(networkId, protocol)) },
        { networkId, deviceId -> navController.navigate(Screen.MultiNode.createRoute(networkId, deviceId)) },
        { nodeId -> navController.navigate(Screen.NodeSettings.createRoute(nodeId)) },
        { navController.navigate(Screen.Settings.route) },
        { infrastructureTab.setSelectedNetworkId(networkHomeVm.activeNetworkId.value) },
        { contactId -> navController.navigate(Screen.ContactDetail.createRoute(contactId, true)) },
        { navController.navigate(Screen.NetworkMap.route) },
        // The identities screen applies a pick to the network's active node, so it takes that node's id.
        { _, protocol ->
            navController.navigate(Screen.Identities.createRoute(networkHomeVm.activeNodeId.value, protocol))
        },
        { contactId -> navController.navigate(Screen.ContactDetail.createRoute(contactId)) },
        { protocol -> navController.navigate(Screen.Networks.createRoute(protocol)) },
        { networkId -> navController.navigate(Screen.NetworkChannels.createRoute(networkId)) },
        { ref -> navController.navigate(Screen.UnknownRepeater.createRoute(ref)) },
        channelId,
    )
}
