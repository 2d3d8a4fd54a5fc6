/*
 * Clears unread state for the conversations the user peeked at, channels first and then direct
 * messages, through the view model's message repository.
 */
package chat.ramble.viewmodel

import chat.ramble.debug.DebugLogEntry
import java.util.concurrent.CancellationException

/** Mark every conversation we just peeked as read. Best-effort: a failed
 *  repository write is logged, cancellation is rethrown. */
internal class ChatViewModelClearUnreadPeeks(
    private val channelsToClear: List<String>,
    private val dmsToClear: List<String>,
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke() {
        try {
            channelsToClear.forEach { channelId -> viewModel.messageRepository.markChannelRead(channelId) }
            dmsToClear.forEach { contactId -> viewModel.messageRepository.markDmRead(contactId) }
        } catch (ce: CancellationException) {
            // Rethrown so a cancelled coroutine stops instead of being logged as a failure; any
            // other exception ends both loops, leaving the remaining ids unmarked.
            throw ce
        } catch (e: Exception) {
            viewModel.debugLog.log(
                "", "",
                DebugLogEntry.Direction.EVENT,
                "clearUnreadPeeks failed: ${e.message}",
            )
        }
    }
}
