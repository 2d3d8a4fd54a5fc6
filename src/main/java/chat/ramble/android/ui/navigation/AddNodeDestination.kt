/*
 * Shows AddNodeScreen, optionally preselecting a network and protocol taken from the entry's
 * arguments, with a remembered back callback that pops one entry.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.AddNodeScreen
import chat.ramble.domain.model.NodeProtocol

internal class AddNodeDestination(private val navController: NavHostController) {
  @Composable
  public operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    val preselectedNetworkId: String? = entry.arguments?.getString("networkId")
    // The raw string must match a NodeProtocol constant name exactly and is case-sensitive; an
    // unknown or missing name yields null instead of throwing as valueOf would.
    val preselectedProtocol: NodeProtocol? = entry.arguments?.getString("protocol")?.let {
          raw -> 
        NodeProtocol.entries.firstOrNull({ it.name == raw })
      }
    val onBack: () -> Unit = remember(navController) {
      {
        navController.popBackStack()
        Unit
      }
    }
    AddNodeScreen(
      onBack = onBack,
      bindToNetworkId = preselectedNetworkId,
      lockedProtocol = preselectedProtocol
    )
  }
}
