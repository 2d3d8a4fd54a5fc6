/*
 * Suspends until the bond deferred is completed, then returns its Boolean.
 */
package chat.ramble.connection.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitBonded(bonded: CompletableDeferred<Boolean>): Boolean = bonded.await()
