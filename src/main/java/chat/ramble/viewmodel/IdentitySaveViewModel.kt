/*
 * Shows the reconciler's pending identity-save prompts to the UI one at a time and passes the
 * user's answer back. The prompt flow follows the reconciler's list, and both save and decline
 * hand the prompt to it in coroutines. Key conflicts the node manager reports queue up the same
 * way, and each is resolved through the node manager.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.IdentityConflict
import chat.ramble.connection.IdentityReconciler
import chat.ramble.connection.IdentitySavePrompt
import chat.ramble.connection.NodeManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Bridges the [IdentityReconciler]'s pending-save prompts to the UI.
 *
 * [prompt] exposes one pending prompt at a time — the first in the reconciler's list, or null
 * when there is none.
 */
class IdentitySaveViewModel(
    private val reconciler: IdentityReconciler,
    private val nodeManager: NodeManager,
) : BaseViewModel() {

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

    // The conflicts flow replays nothing, so they are collected from construction and kept until
    // answered.
    private val conflicts = MutableStateFlow<List<IdentityConflict>>(emptyList())

    /** The oldest unanswered key conflict, or null when there is none. */
    val conflict: StateFlow<IdentityConflict?> = conflicts
        .map { it.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch { nodeManager.identityConflicts.collect { c -> conflicts.update { it + c } } }
    }

    /** Keeps the stored identity and writes it back to the node. */
    fun keepStored(conflict: IdentityConflict) {
        conflicts.update { it - conflict }
        viewModelScope.launch { nodeManager.resolveIdentityConflictKeepStored(conflict) }
    }

    /** Updates the stored identity to what the node reports. */
    fun overwrite(conflict: IdentityConflict) {
        conflicts.update { it - conflict }
        viewModelScope.launch { nodeManager.resolveIdentityConflictOverwrite(conflict) }
    }
}
