/*
 * Shows one message by the id carried in the back-stack entry and turns its taps into navigation,
 * with a smaller callback set than the chat destination: back, another message, a contact or an
 * unknown repeater.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.MessageDetailScreen
import chat.ramble.domain.model.UnknownRepeaterRef

/**
 * Message-detail destination; shows nothing when the "messageId" argument is missing.
 */
internal class MessageDetailRoute(private val navController: NavHostController) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry,
    ) {
        // Returning here, before any remember call, leaves the entry empty: no callbacks are
        // created and MessageDetailScreen is never composed.
        val messageId = backStack.arguments?.getString("messageId") ?: return

        // Remembered per controller, like the other callbacks, so MessageDetailScreen receives the
        // same instances on each recomposition.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // Navigating from a message detail pushes another MessageDetail entry on top, so back
        // returns to the previous message rather than straight to the chat.
        val onMessageClick: (String) -> Unit = remember(navController) {
            {
                    id ->
                navController.navigate(Screen.MessageDetail.createRoute(id))
            }
        }
        val onContactClick: (String) -> Unit = remember(navController) {
            {
                    contactId ->
                navController.navigate(
                    Screen.ContactDetail.createRoute(contactId),
                )
            }
        }
        val onUnknownRepeaterClick: (UnknownRepeaterRef) -> Unit = remember(navController) {
            {
                    ref ->
                navController.navigate(Screen.UnknownRepeater.createRoute(ref))
            }
        }

        MessageDetailScreen(
            messageId = messageId,
            onBack = onBack,
            onNavigateToMessageDetail = onMessageClick,
            onNavigateToContactDetail = onContactClick,
            onNavigateToUnknownRepeater = onUnknownRepeaterClick,
        )
    }
}
