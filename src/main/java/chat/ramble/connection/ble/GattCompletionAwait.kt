/*
 * Suspends until the GATT completion deferred is completed, then returns Unit.
 */
package chat.ramble.connection.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitGattCompletion(completion: CompletableDeferred<Unit>): Unit = completion.await()
