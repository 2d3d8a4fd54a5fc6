/*
 * Suspends until the delete-channel deferred completes and returns its boolean.
 */
package chat.ramble.protocol.meshcore

import kotlinx.coroutines.CompletableDeferred

internal suspend fun MeshCoreProtocol.awaitDeleteChannel(done: CompletableDeferred<Boolean>): Boolean =
        done.await()
