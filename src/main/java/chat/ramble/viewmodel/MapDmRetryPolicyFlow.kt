/*
 * Normalises each emitted stored string through the retry policy into its canonical storage value.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<String?>.mapDmRetryPolicyFlow(): Flow<String> =
    map { MeshCoreDmRetryPolicy.fromStorage(it).storageValue }
