/*
 * Shows the identities list for an optional node and protocol taken from the route. Opened from
 * node settings, choosing an identity passes its id back by writing it into the previous entry's
 * saved state before popping, which is where the node settings destination observes it; opened
 * from elsewhere, the screen asks to apply it to the node itself.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.IdentitiesScreen
import chat.ramble.domain.model.NodeProtocol

/**
 * Identities destination builder.
 *
 * Renders [IdentitiesScreen] for a node's identities. Resolves the protocol
 * arg, wires onEdit / onSelect returns.
 */
internal class IdentitiesDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // Left nullable, unlike in node settings, so the screen still renders when the argument is
        // absent.
        val nodeId = backStack.arguments?.getString("nodeId")
        val protocolName = backStack.arguments?.getString("protocol")
        // Matches the enum name exactly. A missing or unknown name gives null, which goes to the
        // screen as is, with no default.
        val protocol = protocolName?.let { name -> NodeProtocol.entries.find { it.name == name } }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // A null identityId is passed straight into the edit route unchanged.
        val onEdit: (String?, NodeProtocol) -> Unit = remember(navController) {
            { identityId, identityProtocol ->
                navController.navigate(Screen.IdentityEdit.createRoute(identityId, identityProtocol))
            }
        }
        // Hands the selected id back to the previous entry, then returns to it.
        val onSelect: (String) -> Unit = remember(navController) {
            { identityId ->
                navController.previousBackStackEntry
                    ?.savedStateHandle
                    ?.set("stagedIdentityId", identityId)
                // The write comes first, so the previous entry already holds the id when it
                // becomes current again. If there is no previous entry, the safe calls skip the
                // write and the pop still runs.
                navController.popBackStack()
            }
        }

        IdentitiesScreen(
            nodeId = nodeId,
            protocol = protocol,
            onBack = onBack,
            onEditIdentity = onEdit,
            // Only node settings reads a staged id; from elsewhere a pick is confirmed and applied here.
            onStage = onSelect.takeIf {
                navController.previousBackStackEntry?.destination?.route == Screen.NodeSettings.route
            },
        )
    }
}
