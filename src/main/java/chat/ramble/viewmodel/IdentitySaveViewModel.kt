/*
 * Shows the reconciler's pending identity-save prompts to the UI one at a time and passes the
 * user's answer back. The prompt flow follows the reconciler's list, and both save and decline
 * hand the prompt to it in coroutines.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.IdentityReconciler
import chat.ramble.connection.IdentitySavePrompt
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Bridges the [IdentityReconciler]'s pending-save prompts to the UI.
 *
 * [prompt] exposes one pending prompt at a time — the first in the reconciler's list, or null
 * when there is none.
 */
class IdentitySaveViewModel(private val reconciler: IdentityReconciler) : BaseViewModel() {

    /**
     * Eager sharing starts collecting at construction and keeps the value current with no
     * subscribers; it reads null until the first list arrives.
     */
    val prompt: StateFlow<IdentitySavePrompt?> = reconciler.pendingSaves
        .map { it.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Accepts [prompt] through the reconciler. */
    fun save(prompt: IdentitySavePrompt) {
        // The call runs in viewModelScope, so it is cancelled if that scope ends before it
        // finishes.
        viewModelScope.launch { reconciler.acceptSave(prompt) }
    }

    /** Declines [prompt] through the reconciler. */
    fun decline(prompt: IdentitySavePrompt) {
        viewModelScope.launch { reconciler.declineSave(prompt) }
    }
}
