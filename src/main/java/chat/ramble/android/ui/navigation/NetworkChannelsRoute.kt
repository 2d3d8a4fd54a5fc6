/*
 * Shows the channel list for the network whose id is in the back stack entry's arguments, and pops
 * the back stack on the screen's back action.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.channels.NetworkChannelsScreen

@Composable
internal fun NetworkChannelsRoute(backStack: NavBackStackEntry, navController: NavHostController) {
    // Without a network id there is nothing to show
    val networkId = backStack.arguments?.getString("networkId") ?: return
    // An empty id is not null, so it passes the check above and reaches the screen.
    NetworkChannelsScreen(networkId) { navController.popBackStack() }
}
