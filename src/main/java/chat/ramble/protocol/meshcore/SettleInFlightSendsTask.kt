/*
 * Wraps the protocol's in-flight send settling as a suspend function value that takes a scope, so
 * it can be passed where a coroutine body is expected.
 */
package chat.ramble.protocol.meshcore

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that waits for [MeshCoreProtocol.settleInFlightSends] to finish.
 */
internal class SettleInFlightSendsTask(private val protocol: MeshCoreProtocol) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        protocol.settleInFlightSends()
    }
}
