/*
 * Suspends until the identity outcome deferred completes; an exceptional completion is rethrown by
 * await.
 */
package chat.ramble.protocol.meshcore

import kotlinx.coroutines.CompletableDeferred

internal suspend fun MeshCoreProtocol.awaitIdentityOutcome(done: CompletableDeferred<MeshCoreIdentityOutcome>): MeshCoreIdentityOutcome =   done.await()
