/*
 * Fetches the pinned contact's position history through the view-model and publishes it to Compose
 * state as a contact-history pair, leaving the previous value in place on failure.
 */
package chat.ramble.android.ui.screen

import android.util.Log
import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.PinnedStack
import chat.ramble.domain.model.PositionSample
import chat.ramble.viewmodel.ChatViewModel
import java.util.concurrent.CancellationException

/**
 * Loads the position history of the pinned contact and stores it,
 * paired with that contact, in [state]. Failures are logged, not thrown.
 */
internal suspend fun loadPinnedHistory(
  stack: PinnedStack,
  model: ChatViewModel,
  state: MutableState<Pair<Contact, List<PositionSample>>?>,
) {
  // `runCatching` would swallow `CancellationException` too. Use an
  // explicit try/catch instead so a cancelled scope propagates cleanly.
  try {
    val contact = stack.contact
    val history = model.positionHistory(stack.contact.id)
    // State is written only after the history call returns, so a failed or cancelled load never
    // replaces the previous value.
    state.value = contact to history
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    Log.w("ChatScreen", "Position history failed: ${e.message}")
  }
}
