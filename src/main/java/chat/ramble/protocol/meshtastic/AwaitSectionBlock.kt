/*
 * Wraps a reply deferred as a coroutine block that suspends until it is completed, then returns
 * its bytes.
 */
package chat.ramble.protocol.meshtastic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal fun awaitSectionBlock(reply: CompletableDeferred<ByteArray>): suspend CoroutineScope.() -> ByteArray = { reply.await() }
