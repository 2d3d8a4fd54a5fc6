/*
 * Turns the chat back-stack entry's string arguments into typed values for ChatScreen and builds
 * the navigation callbacks it fires. Every callback either pops the back stack or pushes a route
 * built by a Screen helper, so ChatScreen never touches the NavHostController itself. Arguments
 * are read on each composition, while the callbacks are remembered per controller.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.ChatScreen
import chat.ramble.domain.model.UnknownRepeaterRef

/**
 * Chat destination: reads the channel / DM route arguments and wires the navigation callbacks.
 */
internal class ChatRoute(private val navController: NavHostController) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // Both ids may be null; ChatScreen takes them only as initial values, so a route may carry
        // a channel, a DM contact or neither.
        val channelId = backStack.arguments?.getString("channelId")
        val dmContactId = backStack.arguments?.getString("dmContactId")
        // Only the exact string "true" turns the flag on; "TRUE", "1" or a missing argument all
        // give false.
        val autoTraceroute = backStack.arguments?.getString("autoTraceroute") == "true"
        // A missing or non-numeric hop falls back to 7: "3" gives 3, while "abc" or null gives 7.
        val autoTracerouteHop = backStack.arguments?.getString("autoTracerouteHop")?.toIntOrNull() ?: 7
        val autoPing = backStack.arguments?.getString("autoPing") == "true"

        // Keyed on navController, so the lambda keeps its identity across recompositions and is
        // rebuilt only if a different controller arrives; popBackStack's Boolean result is
        // discarded because the expected type returns Unit.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onMessageClick: (String) -> Unit = remember(navController) {
            {
                    msgId ->
                navController.navigate(Screen.MessageDetail.createRoute(msgId))
            }
        }
        val onContactClick: (String) -> Unit = remember(navController) {
            {
                    cId ->
                navController.navigate(
                    Screen.ContactDetail.createRoute(cId),
                )
            }
        }
        val onActivityClick: (String) -> Unit = remember(navController) {
            {
                    actId ->
                navController.navigate(
                    Screen.ActivityDetail.createRoute(actId),
                )
            }
        }
        // The node name is optional and is passed through to the route as null when absent.
        val onNodeClick: (String, String?) -> Unit = remember(navController) {
            {
                    nId,
                    nName,
                ->
                navController.navigate(
                    Screen.NodeSettings.createRoute(nId, nName),
                )
            }
        }
        val onNetworkClick: (String) -> Unit = remember(navController) {
            {
                    netId ->
                navController.navigate(
                    Screen.NetworkChannels.createRoute(netId),
                )
            }
        }
        val onUnknownRepeaterClick: (UnknownRepeaterRef) -> Unit = remember(navController) {
            {
                    ref ->
                navController.navigate(Screen.UnknownRepeater.createRoute(ref))
            }
        }

        ChatScreen(
            initialChannelId = channelId,
            initialDmContactId = dmContactId,
            onBack = onBack,
            onMessageClick = onMessageClick,
            onContactClick = onContactClick,
            onActivityClick = onActivityClick,
            onNodeClick = onNodeClick,
            onNetworkClick = onNetworkClick,
            onUnknownRepeaterClick = onUnknownRepeaterClick,
            autoTraceroute = autoTraceroute,
            autoTracerouteHop = autoTracerouteHop,
            autoPing = autoPing,
        )
    }
}
