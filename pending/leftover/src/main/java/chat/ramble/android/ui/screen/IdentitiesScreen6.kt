/*
 * Clicking first sets pendingNewProtocol to false, then calls createNewIdentity, so the flag is
 * cleared even if the creation callback never runs; that callback passes the new identity's id,
 * always paired with MESHTASTIC, to onEditIdentity.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.IdentityListViewModel

// Button that creates a new Meshtastic identity and opens it for editing.
private class IdentitiesScreen6(
    private val vm: IdentityListViewModel,
    private val onEditIdentity: (String, NodeProtocol) -> Unit,
    private val pendingNewProtocol: MutableState<Boolean>,
) {
    /**
     * The operator form lets callers invoke an instance like a composable function.
     */
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                pendingNewProtocol.value = false
                vm.createNewIdentity(chat.ramble.domain.model.NodeProtocol.MESHTASTIC) { created ->
                    onEditIdentity(created.id, chat.ramble.domain.model.NodeProtocol.MESHTASTIC)
                }
            },
            content = ComposableSingletonsIdentitiesScreenKt.lambda_4,
        )
    }
}
