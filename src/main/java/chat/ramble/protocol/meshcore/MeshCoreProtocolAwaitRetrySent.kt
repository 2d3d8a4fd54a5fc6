/*
 * Suspends until the retry's sent deferred completes, then returns its pair.
 */
package chat.ramble.protocol.meshcore

internal suspend fun MeshCoreProtocol.awaitRetrySent(retry: MeshCoreProtocol.DmRetry): Pair<Long, Boolean> = retry.sent.await()
