/*
 * Shows one activity by the id carried in the back-stack entry, offering only a back action.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.ActivityDetailScreen

/**
 * Activity-detail destination; shows nothing when the "activityId" argument is missing.
 */
internal class ActivityDetailRoute(private val navController: NavHostController) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // A missing id ends composition here, so nothing is drawn and no callback is remembered.
        val activityId = backStack.arguments?.getString("activityId") ?: return

        // Kept across recompositions and rebuilt only when navController changes.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }

        ActivityDetailScreen(
            activityId = activityId,
            onBack = onBack,
        )
    }
}
