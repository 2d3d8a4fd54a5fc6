/*
 * Shows the network map screen in a navigation host and turns its callbacks into navigation:
 * opening a contact's detail or popping back.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.NetworkMapScreen

internal class NetworkMapDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Contact taps always pass fromNodes=true, so the route has the form
        // contactDetail/<id>?fromNodes=true.
        NetworkMapScreen(
            onNodeClick = { contact ->
                navController.navigate(Screen.ContactDetail.createRoute(contact.id, fromNodes = true))
            },
            onDismiss = { navController.popBackStack() },
        )
    }
}
