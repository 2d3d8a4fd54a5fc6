/*
 * Removes a DM retry from the shared map, keyed by message id.
 */
package chat.ramble.protocol.meshcore

import kotlinx.coroutines.sync.withLock

internal suspend fun MeshCoreProtocol.removeDmRetry(retry: MeshCoreProtocol.DmRetry) {
        // Holding stateMutex keeps the check and the removal atomic with other map updates under
        // that lock.
        stateMutex.withLock {
            // Only drop the entry if it still belongs to this retry.
            if (dmRetries[retry.messageId] === retry) {
                // Identity comparison (===) keeps a different retry stored under the same id.
                dmRetries.remove(retry.messageId)
            }
        }
    }
