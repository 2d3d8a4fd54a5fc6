/*
 * Launches a coroutine that asks the view model for a key conflict choice for the captured
 * delivery notice and stores the result in keyConflict. The cast to ChatItem.DeliveryNotice sits
 * inside the try block, so an item of the wrong type is logged like any other failure.
 */
package chat.ramble.android.ui.screen

import android.util.Log
import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.ChatItem
import chat.ramble.viewmodel.ChatViewModel
import chat.ramble.viewmodel.KeyConflictChoice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class KeyConflictLauncher(
    private val scope: CoroutineScope,
    private val vm: ChatViewModel,
    private val item: ChatItem,
    private val keyConflict: MutableState<KeyConflictChoice?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                keyConflict.value =
                    vm.keyConflictChoice(
                        item as
                            ChatItem.DeliveryNotice,
                    )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still ends as cancelled and is not
                // logged as a failure.
                throw e
            } catch (e: Exception) {
                // On failure, keyConflict keeps its previous value and only a warning is logged.
                Log.w(
                    "ChatScreen",
                    "Key choice failed: ${e.message}",
                )
            }
        }
    }
}
