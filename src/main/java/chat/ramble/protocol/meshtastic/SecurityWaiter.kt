/*
 * Builds a coroutine block that suspends until adminEvents emits an admin config response whose
 * configType is 7. It then completes reply with that response's section bytes, resuming any block
 * made by awaitSectionBlock that awaits the same deferred.
 */
package chat.ramble.protocol.meshtastic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

internal fun MeshtasticProtocol.securityWaiter(reply: CompletableDeferred<ByteArray>): suspend CoroutineScope.() -> Unit = {
    // Config type 7 is the security section
    val response = adminEvents
        .filterIsInstance<MeshtasticPacketParser.Event.AdminConfigResponse>()
        .first { it.configType == 7 }
    reply.complete(response.sectionBytes)
}
