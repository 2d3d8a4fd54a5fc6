/*
 * Shows the networks screen for the protocol named in the back stack entry's arguments, and pops
 * the back stack when that screen asks to go back.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.NetworksScreen
import chat.ramble.domain.model.NodeProtocol

@Composable
internal fun NetworkProtocolRoute(backStack: NavBackStackEntry, navController: NavHostController) {
    // A missing or unknown protocol argument shows nothing
    val protocol = backStack.arguments?.getString("protocol")
        ?.let { runCatching { NodeProtocol.valueOf(it) }.getOrNull() }
        ?: return
    // This is reached only when the argument exactly matches a NodeProtocol constant name, because
    // valueOf's exception is turned into null above.
    NetworksScreen(protocol) { navController.popBackStack() }
}
