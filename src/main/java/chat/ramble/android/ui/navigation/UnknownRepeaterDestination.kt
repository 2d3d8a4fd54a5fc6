/*
 * Renders UnknownRepeaterScreen for a repeater identified by networkId and prefix, both required.
 * If either is missing the composable returns without drawing anything. Navigation callbacks are
 * remembered against the NavHostController so they stay stable across recompositions.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.UnknownRepeaterScreen
import chat.ramble.domain.model.UnknownRepeaterRef

internal class UnknownRepeaterDestination(private val navController: NavHostController) {
  @Composable
  public operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
    val networkId: String = backStack.arguments?.getString("networkId") ?: return
    val prefix: String = backStack.arguments?.getString("prefix") ?: return
    // Optional, and passed through to the screen unchanged; null when the route leaves it out.
    val autoTracerouteId: String? = backStack.arguments?.getString("autoTracerouteId")
    val onBack: () -> Unit = remember(navController) {
      {
        navController.popBackStack()
        Unit
      }
    }
    // Contact taps push the detail screen without popping, so back returns to this repeater.
    val onContactClick: (String) -> Unit = remember(navController) {
      { contactId: String ->
        navController.navigate(Screen.ContactDetail.createRoute(contactId))
        Unit
      }
    }
    // Also keyed on backStack because it reads the destination id. The inclusive pop means each
    // repeater-to-repeater hop replaces the current screen rather than stacking a new one on top.
    val onNavigateToUnknownRepeater: (UnknownRepeaterRef) -> Unit = remember(navController,
        backStack) {
      { repeaterRef: UnknownRepeaterRef ->
        val currentRoute: Int = backStack.destination.id
        navController.navigate(Screen.UnknownRepeater.createRoute(repeaterRef)) {
          popUpTo(currentRoute) { inclusive = true }
        }
      }
    }
    UnknownRepeaterScreen(
      networkId = networkId,
      prefix = prefix,
      onBack = onBack,
      onNavigateToContactDetail = onContactClick,
      onNavigateToUnknownRepeater = onNavigateToUnknownRepeater,
      autoOpenTracerouteId = autoTracerouteId
    )
  }
}
