/*
 * Runs the suspending block in a new coroutine scope and returns its result.
 */
package chat.ramble.protocol.meshtastic

import kotlinx.coroutines.coroutineScope

internal suspend fun <T> runEditBlock(
  block: suspend () -> T,
): T = coroutineScope {
  block()
}
