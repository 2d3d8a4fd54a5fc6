/*
 * Chooses the editor for an identity from the route's identityId and protocol arguments, and gives
 * either editor a back callback that pops this entry.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.AprsIdentityEditScreen
import chat.ramble.android.ui.screen.IdentityEditScreen
import chat.ramble.domain.model.NodeProtocol

/**
 * Identity Edit destination builder.
 *
 * Renders the protocol-specific editor screen for an identity.
 * Dispatches on [NodeProtocol]: APRS with an identity id uses
 * [AprsIdentityEditScreen], everything else uses the generic [IdentityEditScreen].
 *
 * Resolves identity id and protocol from navigation arguments.
 */
internal class IdentityEditDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
        val identityId = backStack.arguments?.getString("identityId")
        // Unlike the identities destination, a missing or unknown protocol falls back to
        // MESHTASTIC, so the generic editor always receives a non-null protocol.
        val protocol = backStack.arguments?.getString("protocol")
            ?.let { name -> NodeProtocol.entries.find { it.name == name } }
            ?: NodeProtocol.MESHTASTIC
        // APRS without an identity id does not get the APRS editor. It falls through to the
        // generic editor with protocol APRS.
        if (protocol == NodeProtocol.APRS && identityId != null) {
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            AprsIdentityEditScreen(identityId = identityId, onBack = onBack)
        } else {
            // Each branch holds its own remembered callback, because remember is keyed by its
            // position in the composition.
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            IdentityEditScreen(
                identityId = identityId,
                protocol = protocol,
                onBackClick = onBack,
            )
        }
    }
}
