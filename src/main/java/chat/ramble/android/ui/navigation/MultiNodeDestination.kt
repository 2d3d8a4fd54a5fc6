/*
 * Shows MultiNodeScreen, optionally focused on a device and network. It gets two back behaviours:
 * a plain single pop, and one used when returning from the add-node flow.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.MultiNodeScreen

internal class MultiNodeDestination(private val navController: NavHostController) {
  @Composable
  public operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
    val deviceId: String? = entry.arguments?.getString("deviceId")
    val networkId: String? = entry.arguments?.getString("networkId")
    val onBack: () -> Unit = remember(navController) {
      {
        navController.popBackStack()
        Unit
      }
    }
    // Keyed on deviceId because the lambda reads it. When deviceId is set, short-circuit
    // evaluation skips the route pop entirely. popBackStack(route, true) returns false when no
    // AddNode entry is on the stack, and in that case the plain pop still runs.
    val onBackFromAddNode: () -> Unit = remember(deviceId, navController) {
      {
        // Without a device, pop past the add-node screen; fall back to a plain pop otherwise.
        if (deviceId != null || !navController.popBackStack(Screen.AddNode.route, true)) {
          navController.popBackStack()
        }
        Unit
      }
    }
    MultiNodeScreen(
      onBack = onBack,
      onDone = onBackFromAddNode,
      bindToNetworkId = networkId,
      connectDeviceId = deviceId
    )
  }
}
