/*
 * Runs one node's connection lifecycle as a loop. Each pass marks the node Connecting in both the
 * manager slot and the repository, builds a transport, and suspends in runSession until the
 * session ends. A normal return, a pairing error or a transport-creation failure ends the job. Any
 * other failure tears down the transport and removes the node's protocol handler under mapsLock.
 * It then either parks the node or waits a backoff before the next pass. Slot and repository state
 * are written side by side so both views agree.
 */
package chat.ramble.connection

import chat.ramble.connection.ble.BlePairingRequiredException
import chat.ramble.debug.DebugLogEntry
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Node
import chat.ramble.protocol.Transport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.CancellationException
import kotlin.random.Random

/**
 * The per-node connect + reconnect loop, run inside that node's [kotlinx.coroutines.Job].
 *
 * Each iteration builds a fresh [Transport] and runs the session until it ends. A session
 * that ends without throwing stops the loop; a failed one is torn down and retried after a
 * jittered, capped exponential backoff, until the node is parked as unstable or unreachable,
 * is no longer allowed to connect, or was disconnected by the user.
 */
internal suspend fun CoroutineScope.runConnectNodeJob(startNode: Node, manager: NodeManager) {
    // Replaced after each backoff by the repository's current copy, so later passes connect with
    // the latest stored node settings.
    var node: Node = startNode
    // Zero-based count of failed passes since the last completed handshake; it sets the backoff
    // exponent and the 12-attempt cap.
    var attempt = 0
    // Counts passes that connected but dropped before the handshake; failures without a drop leave
    // it unchanged.
    var failedHandshakes = 0
    while (true) {
        // Both flags are recreated each pass so one session's outcome never carries into the next;
        // runSession reports through onDropped and handshakeComplete.
        var wasDropped = false
        val handshakeComplete = MutableStateFlow(false)
        manager.debugLog.log(
            node.id,
            node.shortName,
            DebugLogEntry.Direction.EVENT,
            "Connecting via ${node.connectionType}",
        )
        manager.updateSlot(node.id) { it.copy(state = ConnectionState.Connecting) }
        manager.nodeRepository.updateConnectionState(node.id, ConnectionState.Connecting)

        // A transport-creation failure ends the job with an Error and no retry, and the slot's
        // transport field is left untouched.
        val transport = try {
            manager.createTransport(node)
        } catch (e: Exception) {
            val r =
                ConnectionState.Error(
                    "Failed to create transport: ${e.message}",
                )
            manager.nodeRepository.updateConnectionState(node.id, r)
            manager.updateSlot(node.id) { it.copy(state = r) }
            return
        }
        manager.updateSlot(node.id) { it.copy(transport = transport) }

        // coroutineScope waits for all of runSession's children, and a failure in any of them is
        // rethrown here to reach the catches below.
        try {
            // Blocks until the session ends.
            coroutineScope {
                runSession(
                    transport = transport,
                    onDropped = { wasDropped = true },
                    manager = manager,
                    node = node,
                    handshakeComplete = handshakeComplete,
                )
            }
            // Session ended without throwing — treat as a clean break.
            runCatching { transport.disconnect() }
            return
        } catch (e: CancellationException) {
            // Job was cancelled; don't retry.
            throw e
        } catch (e: BlePairingRequiredException) {
            // Pairing is required; reconnecting can't fix this, so surface it instead of retrying.
            manager.debugLog.log(
                node.id,
                node.shortName,
                DebugLogEntry.Direction.EVENT,
                "Error: ${e.message}",
            )
            runCatching { transport.disconnect() }
            val state = ConnectionState.Error(
                e.message ?: "Pairing required",
                true,
            )
            manager.nodeRepository.updateConnectionState(node.id, state)
            manager.updateSlot(node.id) { it.copy(transport = null, state = state) }
            // protocolHandlers is shared with other nodes' jobs, so it is only changed while
            // holding mapsLock; the finally block releases the lock even if remove throws.
            val lock = manager.mapsLock
            lock.lock()
            try {
                manager.protocolHandlers.remove(node.id)
            } finally {
                lock.unlock()
            }
            return
        } catch (e: Exception) {
            manager.debugLog.log(
                node.id,
                node.shortName,
                DebugLogEntry.Direction.EVENT,
                "Error: ${e.message}",
            )
            runCatching { transport.disconnect() }
            val state = ConnectionState.Error(
                cause = e.message ?: "Connection failed",
            )
            manager.nodeRepository.updateConnectionState(node.id, state)
            manager.updateSlot(node.id) { it.copy(transport = null, state = state) }
            val lock = manager.mapsLock
            lock.lock()
            try {
                manager.protocolHandlers.remove(node.id)
            } finally {
                lock.unlock()
            }

            // A completed handshake clears both counters, so a long-lived session that later fails
            // starts again at the one-second backoff.
            if (handshakeComplete.value) {
                // Had a real session: reset the backoff and the dropped-handshake count.
                failedHandshakes = 0
                attempt = 0
            } else if (wasDropped) {
                // Connected but dropped before the handshake finished.
                failedHandshakes++
            }

            // Four dropped handshakes park the node with reconnectPaused and retryOnForeground
            // set, and the job returns without further retries.
            if (failedHandshakes >= 4) {
                manager.debugLog.log(
                    node.id,
                    node.shortName,
                    DebugLogEntry.Direction.EVENT,
                    "Connected then dropped mid-handshake $failedHandshakes times; parking as unstable",
                )
                val state = ConnectionState.Error(
                    cause = "Connection keeps dropping before it finishes connecting",
                    parked = true,
                    unstable = true,
                )
                manager.nodeRepository.updateConnectionState(node.id, state)
                manager.updateSlot(node.id) { it.copy(state = state) }
                return
            }

            // Because attempt starts at 0, this trips on the 12th consecutive failure, when
            // attempt is 11.
            if (attempt + 1 >= 12) {
                manager.debugLog.log(
                    node.id,
                    node.shortName,
                    DebugLogEntry.Direction.EVENT,
                    "Unreachable after ${attempt + 1} attempts; parking until foreground",
                )
                val state = ConnectionState.Error(
                    cause = "Unreachable — will retry when the app is reopened",
                    parked = true,
                )
                manager.nodeRepository.updateConnectionState(node.id, state)
                manager.updateSlot(node.id) { it.copy(state = state) }
                return
            }
            // Reconnect loop with bounded backoff (jittered).
            val baseBackoffMs = minOf((1L shl attempt.coerceAtMost(5)) * 1000L, 30_000L)
            // nextLong's bound is exclusive, so the +1 lets the jitter reach exactly half the
            // base. A base of 8000 ms yields a delay of 8000 to 12000 ms.
            val backoffMs = baseBackoffMs + Random.nextLong(baseBackoffMs / 2 + 1)
            delay(backoffMs)

            // Bail if the node is gone or the user disconnected it during the backoff.
            val re = manager.nodeRepository.getById(node.id) ?: return
            if (re.userExplicitlyDisconnected) return
            // Re-check whether connecting is still allowed after the wait.
            if (!manager.mayConnect(re.id)) {
                // Disconnected rather than Error is recorded, since the wait ended because
                // connecting is no longer permitted, not because of a failure.
                manager.nodeRepository.updateConnectionState(re.id, ConnectionState.Disconnected)
                manager.updateSlot(re.id) { it.copy(state = ConnectionState.Disconnected) }
                return
            }
            // Refresh the snapshot so the next iteration uses the latest stored node.
            node = re
            // The counter is only incremented once every bail-out check has passed, so an
            // abandoned job never advances it.
            attempt++
            manager.nodeRepository.updateConnectionState(node.id, ConnectionState.Reconnecting)
            manager.updateSlot(node.id) {
                it.copy(
                    state = ConnectionState.Reconnecting,
                )
            }
        }
    }
}
