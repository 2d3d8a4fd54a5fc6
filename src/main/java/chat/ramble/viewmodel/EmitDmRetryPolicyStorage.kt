/*
 * Emits the canonical storage form of a possibly null retry-policy string.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<String>.emitDmRetryPolicyStorage(value: String?) {
    emit(MeshCoreDmRetryPolicy.fromStorage(value).storageValue)
}
