/*
 * Saves the direct-message retry policy in app state under a key built from this node's id, so
 * each node keeps its own setting.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.repository.AppStateKeys

// The standard policy is the default, so it is stored by removing the key.
internal suspend fun NodeSettingsViewModel.applyRetryPolicy(storageValue: String?) {
    val policy = MeshCoreDmRetryPolicy.fromStorage(storageValue)
    val key = AppStateKeys.meshCoreRetries(nodeId)
    if (policy == MeshCoreDmRetryPolicy.STANDARD) {
        appStateRepository.delete(key)
    } else {
        // The stored text is the parsed policy's own storageValue, not the raw input string.
        appStateRepository.set(key, policy.storageValue)
    }
}
