/*
 * Shows the settings screen and maps each callback to a navigation action: back, a protocol's
 * networks or identities list, or a return to the main route.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.SettingsScreen

internal class SettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The mesh callback pops every entry above main but keeps main, because inclusive is
        // false, rather than pushing a new main entry.
        SettingsScreen(
            onBack = { navController.popBackStack() },
            onNavigateToNetworks = { protocol ->
                navController.navigate(Screen.Networks.createRoute(protocol))
            },
            onNavigateToIdentities = { protocol ->
                navController.navigate(Screen.Identities.createRoute(protocol = protocol))
            },
            onResetComplete = {
                navController.popBackStack(Screen.Main.route, inclusive = false)
            },
        )
    }
}
