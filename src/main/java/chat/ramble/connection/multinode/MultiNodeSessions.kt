/*
 * Keeps at most one live session per link key and counts the consumers using it. acquire creates a
 * session under the mutex when the key has none or only a closed one, then opens it outside the
 * lock, while later callers for that key wait for readiness; a failed acquire gives its reference
 * back through release. release lowers the count and, at zero, starts a delayed job that closes
 * the session only if the same entry is still tracked with no references. closeAll empties the map
 * at once and closes everything it held.
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.MultiNodeLink
import chat.ramble.protocol.Transport
import chat.ramble.protocol.multinode.RmnToDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shares one [MultiNodeSession] (one connection to one device) among every
 * consumer of the same link key, refcounted with a linger before closing,
 * so concurrent users of the same device reuse one session instead of
 * opening parallel connections to it.
 *
 * Also the bookkeeping behind [peek]: asking "is there already an open
 * session to this device?" without opening a connection. [acquire] reuses
 * an existing session if one exists, opening a new one only if not.
 *
 * The concrete "how to actually open a link" work (transport, handshake)
 * is injected as [openLink]/[hello].
 */
class MultiNodeSessions(
    private val scope: CoroutineScope,
    private val openLink: (MultiNodeLink) -> Transport,
    private val hello: suspend (MultiNodeLink) -> RmnToDevice.Hello,
    private val isSlotBound: suspend (myNodeNum: Long, slotNodeNum: Long) -> Boolean,
    private val tokenFor: suspend (myNodeNum: Long) -> ByteArray? = { null },
    private val onSessionReady: suspend (MultiNodeLink, MultiNodeSession) -> Unit = { _, _ -> },
    private val log: (String) -> Unit = {},
    private val lingerMs: Long = 5_000L,
    private val ackIntervalMs: Long = 2_000L,
) {
    // refs counts callers that acquired but have not yet released; lingerJob is the pending
    // delayed close, if any.
    private class Entry(val session: MultiNodeSession) {
        var refs: Int = 0
        var lingerJob: Job? = null
    }

    private val mutex = Mutex()
    // Keyed by link.key, so links with equal keys share one entry and one session.
    private val entries = mutableMapOf<String, Entry>()

    /** The currently live session for [link], or null if none exists. Never opens one. */
    suspend fun peek(link: MultiNodeLink): MultiNodeSession? = mutex.withLock {
        // A tracked but CLOSED session counts as absent; peek leaves it in the map, and the next
        // acquire replaces it.
        entries[link.key]?.session?.takeIf { it.state.value != MultiNodeSession.State.CLOSED }
    }

    /**
     * Returns a live session for [link], opening a brand-new one only if
     * none exists. Increments the refcount either way. [release] the same
     * [link]/returned session when done.
     */
    suspend fun acquire(link: MultiNodeLink): MultiNodeSession {
        // Set inside the lock so the opening work can run after the lock is released, letting
        // other callers reach the entry meanwhile.
        var isNew = false
        val entry = mutex.withLock {
            val existing = entries[link.key]
            // A closed session is replaced by a fresh entry; a later release for the old session
            // then fails the identity check and does nothing.
            val e = if (existing == null || existing.session.state.value == MultiNodeSession.State.CLOSED) {
                isNew = true
                val session = MultiNodeSession(
                    link = openLink(link),
                    hello = hello(link),
                    isSlotBound = isSlotBound,
                    tokenFor = { tokenFor(it) ?: ByteArray(0) },
                    log = log,
                    ackIntervalMs = ackIntervalMs,
                )
                Entry(session).also { entries[link.key] = it }
            } else {
                existing
            }
            // Cancelling the linger job keeps a released session alive: released at t=0 with
            // lingerMs 5000 and acquired again at t=3000, it is never closed.
            e.refs++
            e.lingerJob?.cancel()
            e.lingerJob = null
            e
        }
        try {
            if (isNew) {
                // Only the creating caller opens the session and fires onSessionReady; other
                // callers for the key wait in awaitReady.
                entry.session.open(scope)
                // Fire right after a successful open.
                onSessionReady(link, entry.session)
            } else {
                entry.session.awaitReady()
            }
            return entry.session
        } catch (e: Exception) {
            // A failure in open, onSessionReady or awaitReady returns the reference taken above
            // before rethrowing.
            release(link, entry.session)
            throw e
        }
    }

    /**
     * Drops one reference. When the last consumer releases, the session
     * isn't closed immediately — an [acquire] arriving within [lingerMs]
     * reuses it instead of re-handshaking from scratch.
     * No-op (not a crash) if [session] is no longer the tracked one.
     */
    suspend fun release(link: MultiNodeLink, session: MultiNodeSession) {
        mutex.withLock {
            val e = entries[link.key] ?: return
            if (e.session !== session) return // a different (newer) session has since replaced this one
            // Clamped at zero, so an extra release cannot push the count negative.
            e.refs = (e.refs - 1).coerceAtLeast(0)
            if (e.refs > 0) return
            if (session.state.value == MultiNodeSession.State.CLOSED) {
                // Already closed — nothing left to linger, just drop it.
                entries.remove(link.key)
                return
            }
            e.lingerJob = scope.launch {
                delay(lingerMs)
                val shouldClose = mutex.withLock {
                    val current = entries[link.key]
                    // Identity catches an entry replaced during the delay; refs catches a re-acquire
                    // of the same entry.
                    if (current === e && e.refs == 0) {
                        entries.remove(link.key)
                        true
                    } else {
                        // Something re-acquired (or replaced) this entry while we
                        // were waiting — leave it alone.
                        false
                    }
                }
                // close runs after the lock is released.
                if (shouldClose) e.session.close("no slot connected")
            }
        }
    }

    suspend fun closeAll(reason: String) {
        // The map is snapshotted and cleared under the lock, so later acquires start fresh
        // entries; sessions still held by consumers are closed too, since refs are not checked.
        val toClose = mutex.withLock {
            entries.values.toList().also { entries.clear() }
        }
        toClose.forEach {
            it.lingerJob?.cancel()
            it.session.close(reason)
        }
    }
}
