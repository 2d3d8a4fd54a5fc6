/*
 * Shows the settings screen for the node named in the route and keeps it in step with an identity
 * picked elsewhere. The picked id lives in this back-stack entry's saved state. The identities
 * destination writes it there before popping back here, and the clear callback sets it back to
 * null. Observing it as state makes each write or clear recompose the screen, so the two
 * destinations pass the selection through the entry rather than through route arguments.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.NodeSettingsWithSlots
import chat.ramble.android.ui.screen.nodesettings.NodeSettingsScreen
import chat.ramble.domain.model.NodeProtocol

/**
 * Node Settings destination builder.
 *
 * Renders [NodeSettingsScreen] inside [NodeSettingsWithSlots]. Reads the
 * navigation arguments (nodeId, focus) and a reactive staged-identity id
 * from the back-stack entry's saved state, then wires up the callbacks
 * (back, protocol nav, identity unstage, network nav).
 */
internal class NodeSettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        // With no nodeId argument nothing is rendered, and the early return comes before any saved
        // state is observed.
        val nodeId = backStack.arguments?.getString("nodeId") ?: return

        // Read the staged identity id from savedState. collectAsState so the
        // screen recomposes when the picker writes a new id.
        val stagedIdentityId by backStack.savedStateHandle
            .getStateFlow<String?>("stagedIdentityId", null)
            .collectAsState()

        // The content lambda receives shownNodeId, which can differ from the route's nodeId, so
        // the callbacks below use the shown id.
        NodeSettingsWithSlots(
            nodeId = nodeId,
        ) { shownNodeId ->
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            // Keyed on shownNodeId so that a change of shown node rebuilds the lambda instead of
            // navigating with the old id.
            val onProtocol: (NodeProtocol) -> Unit = remember(shownNodeId, navController) {
                { protocol -> navController.navigate(Screen.Identities.createRoute(shownNodeId, protocol)) }
            }
            // Writing null makes the observed flow emit, so stagedIdentityId becomes null and the
            // screen recomposes with nothing staged.
            val onClear: () -> Unit = remember(backStack) {
                { backStack.savedStateHandle.set("stagedIdentityId", null) }
            }
            // The focus argument only applies to the node the route was opened for.
            val focus: String? = if (shownNodeId == nodeId) {
                // For example, if the route opened node A with a focus value and the wrapper now
                // shows node B, B gets null; a route without a focus argument also gives null.
                backStack.arguments?.getString("focus")
            } else {
                null
            }
            val onNetwork: (String) -> Unit = remember(navController) {
                { networkId -> navController.navigate(Screen.NetworkChannels.createRoute(networkId)) }
            }
            NodeSettingsScreen(
                nodeId = shownNodeId,
                onBackClick = onBack,
                onProtocolNavigate = onProtocol,
                stagedIdentityId = stagedIdentityId,
                onStagedIdentityClear = onClear,
                focus = focus,
                onNetworkNavigate = onNetwork,
            )
        }
    }
}
