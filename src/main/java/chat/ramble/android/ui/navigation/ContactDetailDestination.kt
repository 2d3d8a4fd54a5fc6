/*
 * Renders the contact detail destination by reading contactId, fromNodes and autoTracerouteId from
 * the back stack entry and handing ContactDetailScreen navigation callbacks built on the shared
 * NavHostController. Each callback is wrapped in remember, keyed on the values it captures, so the
 * screen gets stable lambdas across recompositions.
 */
package chat.ramble.android.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import chat.ramble.android.ui.screen.ContactDetailScreen
import chat.ramble.domain.model.UnknownRepeaterRef

internal class ContactDetailDestination(private val navController: NavHostController) {
  @Composable
  public operator fun AnimatedContentScope.invoke(backStack: NavBackStackEntry) {
    // With no contactId the composable returns at once, so no callbacks are created and nothing is
    // drawn.
    val contactId: String = backStack.arguments?.getString("contactId") ?: return
    // Only the exact string "true" counts; a missing argument or any other text gives false.
    val fromNodes: Boolean = backStack.arguments?.getString("fromNodes") == "true"
    val autoTracerouteId: String? = backStack.arguments?.getString("autoTracerouteId")
    val onBack: () -> Unit = remember(navController) {
      {
        navController.popBackStack()
        Unit
      }
    }
    // Keyed on fromNodes and backStack because the lambda reads both; when fromNodes is true the
    // inclusive pop to this entry's destination id removes the contact screen, so leaving the chat
    // skips it.
    val onOpenChat: (String) -> Unit = remember(navController, fromNodes, backStack) {
      { contactId: String ->
        navController.navigate(Screen.Chat.dmRoute(contactId = contactId)) {
          if (fromNodes) {
            popUpTo(backStack.destination.id) { inclusive = true }
          }
        }
        Unit
      }
    }
    // The chat route carries no unread count, so the count the caller passes in is not used.
    val onOpenOtherChat: (String, Int) -> Unit = remember(navController) {
      { contactId: String, unreadCount: Int ->
        navController.navigate(Screen.Chat.dmRoute(contactId = contactId))
        Unit
      }
    }
    val onChatDirect: (String) -> Unit = remember(navController) {
      { contactId: String ->
        navController.navigate(Screen.Chat.dmRoute(contactId = contactId))
        Unit
      }
    }
    val onPingInChat: (String) -> Unit = remember(navController) {
      { contactId: String ->
        navController.navigate(Screen.Chat.dmRoute(contactId = contactId, autoPing = true))
        Unit
      }
    }
    val onMessage: (String) -> Unit = remember(navController) {
      { messageId: String ->
        navController.navigate(Screen.MessageDetail.createRoute(messageId))
        Unit
      }
    }
    val onActivity: (String) -> Unit = remember(navController) {
      { activityId: String ->
        navController.navigate(Screen.ActivityDetail.createRoute(activityId))
        Unit
      }
    }
    val onContact: (String) -> Unit = remember(navController) {
      { contactId: String ->
        navController.navigate(Screen.ContactDetail.createRoute(contactId))
        Unit
      }
    }
    // The destination id is read when the callback runs, and the inclusive pop replaces this
    // contact screen with the next one, carrying fromNodes along so repeated contact-to-contact
    // hops do not pile up on the stack.
    val onContactFromNodes: (String) -> Unit = remember(navController, backStack, fromNodes) {
      { contactId: String ->
        val currentRoute: Int = backStack.destination.id
        navController.navigate(Screen.ContactDetail.createRoute(contactId, fromNodes = fromNodes)) {
          popUpTo(currentRoute) { inclusive = true }
        }
        Unit
      }
    }
    // Unlike the contact hop above, this pushes the repeater screen without popping, so back
    // returns to this contact.
    val onUnknownRepeater: (UnknownRepeaterRef) -> Unit = remember(navController) {
      { repeaterRef: UnknownRepeaterRef ->
        navController.navigate(Screen.UnknownRepeater.createRoute(repeaterRef))
        Unit
      }
    }
    ContactDetailScreen(
      contactId = contactId,
      onBack = onBack,
      onOpenChat = onOpenChat,
      onOpenOtherChat = onOpenOtherChat,
      onChatDirect = onChatDirect,
      onNavigateToMessage = onMessage,
      onNavigateToActivity = onActivity,
      onPingInChat = onPingInChat,
      onOpenContact = onContact,
      onOpenContactFromNodes = onContactFromNodes,
      autoTracerouteId = autoTracerouteId,
      onOpenUnknownRepeater = onUnknownRepeater
    )
  }
}
