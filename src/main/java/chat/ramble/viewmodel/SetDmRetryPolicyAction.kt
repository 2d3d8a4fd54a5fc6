/*
 * Stores a retry policy choice as its storage value, under a key built from the contact id.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.repository.AppStateKeys
import chat.ramble.domain.repository.AppStateRepository

/**
 * Persist the user's DM retry-policy choice for this peer under the
 * per-contact app-state key.
 */
internal class SetDmRetryPolicyAction(
    private val repo: AppStateRepository,
    private val model: ContactDetailViewModel,
    private val policy: MeshCoreDmRetryPolicy,
) {
    suspend operator fun invoke() {
        // Both the key and the value are taken at invoke time, so the contact id current in the
        // model at that moment decides where the value lands.
        repo.set(
            AppStateKeys.meshCoreDmRetries(model.contactId),
            policy.storageValue,
        )
    }
}
