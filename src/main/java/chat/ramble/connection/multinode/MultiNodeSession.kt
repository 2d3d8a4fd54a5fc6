/*
 * Runs one session with a multi-node device over a byte transport. open() connects, starts the
 * reader, runs the Hello/SetTime handshake, then starts the sync, ack and ping loops. The reader
 * decodes frames and hands each message to dispatch, which completes the waiting request matched
 * by req_id, updates the StateFlows, or routes slot events through deliver and handOver. A
 * delivered event goes to its slot's sink or is held, and raises a per-slot watermark; ackLoop
 * sends that watermark as SYNC_ACK, capped by the barrier syncLoop advances. One Mutex guards the
 * shared maps, another keeps sends one at a time, and close() ends everything once.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.Transport
import chat.ramble.protocol.multinode.RmnCachedRecord
import chat.ramble.protocol.multinode.RmnCapabilities
import chat.ramble.protocol.multinode.RmnDeviceInfo
import chat.ramble.protocol.multinode.RmnDeviceStatus
import chat.ramble.protocol.multinode.RmnErrorCode
import chat.ramble.protocol.multinode.RmnFrame
import chat.ramble.protocol.multinode.RmnFromDevice
import chat.ramble.protocol.multinode.RmnFromDeviceCodec
import chat.ramble.protocol.multinode.RmnRequest
import chat.ramble.protocol.multinode.RmnResult
import chat.ramble.protocol.multinode.RmnSlot
import chat.ramble.protocol.multinode.RmnSlotStatus
import chat.ramble.protocol.multinode.RmnSyncBatchEnd
import chat.ramble.protocol.multinode.RmnToDevice
import chat.ramble.util.currentTimeMs
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One session with a multi-node over a [Transport].
 *
 * Three jobs:
 *
 *  - Correlate requests to replies. One reader task drains [Transport]'s
 *    byte stream, decodes frames, and completes the CompletableDeferred
 *    registered for each Result's req_id. A device that goes mute surfaces
 *    as a timeout, never a hang.
 *
 *  - Keep the device state (info, capabilities, slots, device and slot
 *    status) current as StateFlows.
 *
 *  - Route slot-addressed events to attached sinks, holding them for bound
 *    slots that have no sink yet, and acking SYNC_ACK only up to what was
 *    actually delivered.
 */
@Suppress("TooManyFunctions")
class MultiNodeSession(
    private val link: Transport,
    /** The Hello sent at open. */
    private val hello: RmnToDevice.Hello,
    /**
     * (deviceId, slotUid) -> bound by at least one relay contact. Asked for
     * a slot that has no sink attached; the answer is cached per slot until
     * [invalidateBinding].
     */
    private val isSlotBound: suspend (deviceId: Long, slotUid: Long) -> Boolean,
    private val tokenFor: suspend (deviceId: Long) -> ByteArray = { ByteArray(0) },
    internal val log: (String) -> Unit = {},
    private val requestTimeoutMs: Long = 15_000,
    private val ackIntervalMs: Long = 2_000,
    private val pingIntervalMs: Long = 30_000,
    private val syncBatch: Int = 100,
) {
    // open() moves IDLE to HANDSHAKING, and to READY only after SetTime returns; close() sets
    // CLOSED, and nothing in this class leaves CLOSED.
    enum class State { IDLE, HANDSHAKING, READY, CLOSED }

    private val _state = MutableStateFlow(State.IDLE)

    val state: StateFlow<State> = _state.asStateFlow()

    private val _deviceInfo = MutableStateFlow<RmnDeviceInfo?>(null)

    val deviceInfo: StateFlow<RmnDeviceInfo?> = _deviceInfo.asStateFlow()

    private val _capabilities = MutableStateFlow<RmnCapabilities?>(null)

    val capabilities: StateFlow<RmnCapabilities?> = _capabilities.asStateFlow()

    private val _slots = MutableStateFlow<List<RmnSlot>>(emptyList())

    val slots: StateFlow<List<RmnSlot>> = _slots.asStateFlow()

    private val _deviceStatus = MutableStateFlow<RmnDeviceStatus?>(null)

    val deviceStatus: StateFlow<RmnDeviceStatus?> = _deviceStatus.asStateFlow()

    // Keyed by slotUid; each SlotStatus replaces the earlier entry for its slot, and entries are
    // never removed here, not even by markRemoved.
    private val _slotStatus = MutableStateFlow<Map<Long, RmnSlotStatus>>(emptyMap())

    val slotStatus: StateFlow<Map<Long, RmnSlotStatus>> = _slotStatus.asStateFlow()

    /** Which client is holding the node, when a handshake gets BUSY. */
    var busy: RmnFromDevice.Busy? = null
        private set

    // Set only by the first close(); later calls return early, so the first reason stays. It
    // becomes the message of later request failures and of the Closed event a late attach
    // receives.
    var closeReason: String? = null
        private set

    // When the link last received data.
    val lastDataReceivedMs: Long get() = link.lastDataReceivedMs

    // Guards pending, nextReqId, sinks, held, boundCache, the watermark maps and drainedThrough.
    // handOver and attach call sinks while holding it, and a kotlinx Mutex is not reentrant, so a
    // sink that calls back into a method taking this lock would suspend forever.
    private val lock = Mutex()
    // Only one caller writes to the link at a time, so encoded frames from concurrent requests are
    // sent one after another.
    private val sendLock = Mutex()

    // Serialises ContactsSync requests.
    private val contactsLock = Mutex()
    // Holds partial frame bytes between chunks; only readLoop pushes to it.
    internal val decoder = RmnFrame.Decoder()

    // ---- request / reply correlation ----
    private val pending = mutableMapOf<Int, CompletableDeferred<RmnResult>>()
    // post() also takes ids from this counter without registering them, so replies to posted
    // requests find no pending entry and dispatch ignores them.
    private var nextReqId = 1

    // ---- per-slot sinks + pre-attach cache ----
    private val sinks = mutableMapOf<Long, (SlotEvent) -> Unit>()

    // Events for bound slots with no sink yet, with their seq; drained on attach.
    private val held = mutableMapOf<Long, MutableList<Pair<Long, SlotEvent>>>()

    // Whether a slot is bound, cached per slot: checking costs a round-trip
    // per record and a cached sync is a burst of them.
    private val boundCache = mutableMapOf<Long, Boolean>()

    // ---- delivered watermarks -> SYNC_ACK, capped at what was drained ----
    private val deliveredUpTo = mutableMapOf<Long, Long>()
    // The last value sent in a SyncAck per slot; ackLoop sends only when the capped watermark is
    // above it.
    private val ackedUpTo = mutableMapOf<Long, Long>()

    // Per slot, the highest seq that may be acked once held records were dropped.
    private val ackCeiling = mutableMapOf<Long, Long>()

    // The sync barrier: acks are capped at the seq the replay has drained
    // through. Starts at 0, since nothing is drained before the first sync.
    private var drainedThrough: Long = 0

    // ---- lifecycle ----
    private val ready = CompletableDeferred<Unit>()
    // Written by dispatch when SyncBatchEnd arrives, and read by syncLoop once its SyncRequest
    // returns. If no batch end has been seen by then, syncLoop stops.
    private var lastBatchEnd: RmnSyncBatchEnd? = null
    // Null before open(); close() cancels it when set.
    private var scope: CoroutineScope? = null

    /**
     * Open the connection and run the full handshake. Throws
     * [MultiNodeException] when the device is BUSY with another client or
     * does not speak API 1.x. The session's loops run in a child scope of
     * [parent].
     */
    @Suppress("TooGenericExceptionCaught") // a failed open must always close() and rethrow
    suspend fun open(parent: CoroutineScope) {
        // The SupervisorJob is a child of the parent's job, so cancelling the parent stops every
        // loop, one loop failing does not cancel the others, and close() can cancel this scope
        // without touching the parent.
        val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
        this.scope = scope
        _state.value = State.HANDSHAKING
        try {
            link.connect()
            // Started before the first request because only readLoop completes the pending
            // deferreds; without it, Hello would always time out.
            scope.launch { readLoop() }
            var result = request(hello)
            // One retry, only when the Hello carried no token. The device id comes from the
            // DeviceInfo dispatch stored; with no DeviceInfo or an empty token, the first result
            // stands and fails below.
            if (result.code == RmnErrorCode.NOT_AUTHENTICATED && hello.authToken.isEmpty()) {
                val token = _deviceInfo.value?.let { tokenFor(it.deviceId) }
                if (token != null && token.isNotEmpty()) {
                    log("Multi-node wants its TCP token: repeating Hello with it")
                    result = request(hello.copy(authToken = token))
                }
            }
            // For BUSY the message names busy.clientName when a Busy frame arrived with a
            // non-empty name, else "another client".
            if (!result.ok) {
                val why = when (result.code) {
                    RmnErrorCode.BUSY ->
                        "Multi-node is in use by ${busy?.clientName?.ifEmpty { null } ?: "another client"}"
                    RmnErrorCode.NOT_AUTHENTICATED ->
                        "Multi-node needs its TCP token. Connect to it over Bluetooth once and Ramble will set one."
                    else -> "Multi-node refused the session: ${result.code} ${result.message}"
                }
                throw MultiNodeException(result.code, why)
            }
            val info = _deviceInfo.value
                ?: throw MultiNodeException(RmnErrorCode.INTERNAL, "Multi-node sent no DeviceInfo")
            // Only the major version is checked: 1.0 and 1.9 are accepted, 2.0 is rejected.
            if (info.apiMajor != 1) {
                throw MultiNodeException(
                    RmnErrorCode.UNSUPPORTED,
                    "Multi-node speaks API ${info.apiMajor}.${info.apiMinor}; " +
                        "Ramble needs 1.x. Update one of them.",
                )
            }
            // The SetTime result code is not inspected; only a timeout or a closed session stops
            // the handshake here.
            request(RmnToDevice.SetTime(currentTimeMs()))
            if (!_state.compareAndSet(State.HANDSHAKING, State.READY)) {
                throw MultiNodeException(RmnErrorCode.INTERNAL, closeReason ?: "session closed")
            }
            // Completed only on this path; any failure reaches ready through close(), so
            // awaitReady() callers never wait on a failed open.
            ready.complete(Unit)
            log(
                "Multi-node " +
                    "${info.deviceId.toULong().toString(16)} ready: ${_slots.value.size} slot(s), fw ${info.fwVersion}",
            )
            // The loops start only after READY, so sync, acks and pings never overlap the
            // handshake.
            scope.launch { syncLoop() }
            scope.launch { ackLoop() }
            scope.launch { pingLoop() }
        } catch (e: CancellationException) {
            // Closes, then rethrows so the cancellation still propagates to the caller.
            close("cancelled")
            throw e
        } catch (e: Exception) {
            // any exception (incl. MultiNodeException) -> close + rethrow
            close(e.message ?: "handshake failed")
            ready.completeExceptionally(e)
            throw e
        }
    }

    // Returns once the handshake finished; throws the close error if the session closed before
    // reaching READY.
    suspend fun awaitReady() = ready.await()

    /**
     * Send a request and await its Result, matched by req_id. Throws
     * [MultiNodeException] on a timeout or a closed session.
     *
     * ContactsSync requests run one at a time behind [contactsLock].
     */
    suspend fun request(msg: RmnToDevice, timeoutMs: Long = requestTimeoutMs): RmnResult {
        // Every other request type runs concurrently, each with its own req_id.
        if (msg !is RmnToDevice.ContactsSync) return exchange(msg, timeoutMs)

        // The return inside withLock leaves request() and releases contactsLock, so ContactsSync
        // exchanges never overlap.
        contactsLock.withLock { return exchange(msg, timeoutMs) }
    }

    private suspend fun exchange(msg: RmnToDevice, timeoutMs: Long): RmnResult {
        // Checked before an id is taken, so a closed session fails fast instead of waiting out the
        // timeout.
        if (_state.value == State.CLOSED) throw MultiNodeException(RmnErrorCode.INTERNAL, closeReason ?: "session closed")
        val deferred = CompletableDeferred<RmnResult>()
        val reqId = lock.withLock {
            // Postfix increment: with nextReqId at 5 the request gets 5 and the counter becomes 6.
            // The deferred is registered before sending, so even a fast reply finds it.
            nextReqId++.also { pending[it] = deferred }
        }
        try {
            return try {
                sendLock.withLock { link.send(RmnFrame.encode(RmnRequest(reqId, msg).encode())) }
                // The timeout covers only the wait for the reply, not the send.
                withTimeout(timeoutMs) { deferred.await() }
            } catch (e: TimeoutCancellationException) {
                throw MultiNodeException(
                    RmnErrorCode.INTERNAL,
                    "Multi-node did not answer ${msg::class.simpleName} in ${timeoutMs}ms",
                )
            }
        } finally {
            // Runs on every path, so a reply arriving after a timeout finds no entry and is
            // ignored.
            lock.withLock { pending.remove(reqId) }
        }
    }

    /** Send a request without waiting for its Result. */
    internal suspend fun post(msg: RmnToDevice) {
        // No deferred is registered, so nothing awaits this id; a send failure propagates to the
        // caller.
        val reqId = lock.withLock { nextReqId++ }
        sendLock.withLock { link.send(RmnFrame.encode(RmnRequest(reqId, msg).encode())) }
    }

    // ---- outbound ----

    /** Attach a slot sink: drain the pre-attach cache in order, then live. */
    suspend fun attach(slotUid: Long, sink: (SlotEvent) -> Unit) {
        // Everything runs under the lock, so an event racing through handOver is either held
        // before the drain or reaches the new sink after it, keeping seq order.
        lock.withLock {
            sinks[slotUid] = sink
            // An attached slot counts as bound.
            boundCache[slotUid] = true
            // Deliver what was held before the attach, in order.
            held.remove(slotUid)?.forEach { (seq, event) ->
                sink(event)
                // Drained events advance the watermark exactly as live deliveries do.
                markDelivered(slotUid, seq)
            }
        }
        // Give the new sink the current state.
        _deviceStatus.value?.let { sink(SlotEvent.Device(it)) }
        _slotStatus.value[slotUid]?.let { sink(SlotEvent.Status(it)) }
        // A sink attached after close() still learns the session ended, since close() notified
        // only the sinks present then.
        if (_state.value == State.CLOSED) {
            sink(SlotEvent.Closed(closeReason ?: "closed"))
        }
    }

    // Held events and the cached binding stay. Attach cached the slot as bound, so later events
    // are held again until another attach, unless invalidateBinding runs.
    suspend fun detach(slotUid: Long) = lock.withLock { sinks.remove(slotUid); Unit }

    /**
     * Forget the cached binding state of [slotUid], so the next event for
     * it asks [isSlotBound] again.
     */
    suspend fun invalidateBinding(slotUid: Long) = lock.withLock { boundCache.remove(slotUid); Unit }

    /** Tear the session down: fail any pending callers, tell every sink,
     * disconnect and cancel the session's loops. */
    suspend fun close(reason: String) {
        // Both snapshots are assigned inside the lock; the early return skips everything after it.
        val sinksToNotify: List<(SlotEvent) -> Unit>
        val pendingToFail: List<CompletableDeferred<RmnResult>>
        lock.withLock {
            // Makes close() idempotent: later calls do not log, notify, or overwrite closeReason.
            if (_state.value == State.CLOSED) return
            // Sinks are notified after the lock is released.
            _state.value = State.CLOSED
            closeReason = reason
            sinksToNotify = sinks.values.toList()
            pendingToFail = pending.values.toList()
            // Cleared here, so exchange's finally finds nothing, and dispatch ignores any reply
            // that arrives later.
            pending.clear()
        }
        log("Multi-node session closed: $reason")
        val err = MultiNodeException(RmnErrorCode.INTERNAL, reason)
        // Each waiting exchange fails with MultiNodeException carrying the close reason.
        pendingToFail.forEach { it.completeExceptionally(err) }
        if (!ready.isCompleted) ready.completeExceptionally(err)
        // Called after the lock is released, so a sink may call attach, detach or other locking
        // methods without waiting on itself.
        sinksToNotify.forEach { it(SlotEvent.Closed(reason)) }
        // A failing disconnect is ignored so the scope is still cancelled.
        runCatching { link.disconnect() }
        // When close() is called from one of the session's own loops, that loop is cancelled too
        // and stops at its next cancellable suspension.
        scope?.cancel()
    }

    // ---- internals ----

    private suspend fun readLoop() {
        try {
            // Chunks are processed in arrival order; a chunk may yield zero, one or several
            // complete payloads.
            link.incomingBytes.collect { chunk ->
                for (payload in decoder.feed(chunk)) {
                    // A payload that fails to decode closes the session and skips the rest of this
                    // chunk.
                    val msg = runCatching { RmnFromDeviceCodec.decode(payload) }
                        .getOrElse {
                            close("bad frame: ${it.message}")
                            return@collect
                        }
                    dispatch(msg)
                    // Stops on the rest of the chunk once a message such as SessionEnded has
                    // closed the session.
                    if (_state.value == State.CLOSED) return@collect
                }
            }
            // Reached when the incoming flow completes normally.
            close("link closed")
        } catch (e: CancellationException) {
            // Rethrown so cancellation from close() or the parent is not reported as a lost link.
            throw e
        } catch (e: Exception) {
            close("link lost: ${e.message}")
        }
    }

    internal suspend fun dispatch(msg: RmnFromDevice) {
        when (msg) {
            is RmnFromDevice.Result -> {
                // Looked up under the lock but completed outside it; an id with no entry (late,
                // posted or unknown) is dropped.
                val d = lock.withLock { pending[msg.result.reqId] }
                d?.complete(msg.result) // unknown reqId: ignore, the late reply
            }

            is RmnFromDevice.DeviceInfo -> {
                _deviceInfo.value = msg.info
            }

            is RmnFromDevice.Capabilities -> {
                _capabilities.value = msg.caps
            }

            is RmnFromDevice.SlotList -> {
                // Sorted by slotUid, the same order upsertSlot keeps.
                _slots.value = msg.slots.sortedBy { it.slotUid }
            }

            is RmnFromDevice.Slot -> {
                upsertSlot(msg.slot)
            }

            is RmnFromDevice.SlotAdded -> {
                upsertSlot(msg.slot)
            }

            is RmnFromDevice.DeviceStatus -> {
                _deviceStatus.value = msg.status
                // Tell every attached slot.
                lock.withLock { sinks.values.toList() }.forEach { it(SlotEvent.Device(msg.status)) }
            }

            is RmnFromDevice.SlotStatus -> {
                _slotStatus.update { it + (msg.status.slotUid to msg.status) }
                // A slot status is never held for unattached slots; attach sends the latest one
                // from _slotStatus instead.
                sinkFor(msg.status.slotUid)?.invoke(SlotEvent.Status(msg.status))
            }

            is RmnFromDevice.Busy -> {
                // Only recorded; open() reads it to name the holding client when Hello fails with
                // BUSY.
                busy = msg
            }

            is RmnFromDevice.SessionEnded -> {
                close("device ended the session: ${msg.reason}")
            }

            is RmnFromDevice.SendStatus -> {
                // Live events carry their own seq, which drives the slot's ack watermark; cached =
                // false marks them as not replayed.
                deliver(msg.status.seq, msg.status.slotUid, SlotEvent.Send(msg.status, cached = false))
            }

            is RmnFromDevice.TraceResult -> {
                deliver(msg.result.seq, msg.result.slotUid, SlotEvent.Trace(msg.result))
            }

            is RmnFromDevice.PathResult -> {
                deliver(msg.result.seq, msg.result.slotUid, SlotEvent.Path(msg.result))
            }

            is RmnFromDevice.DiscoverResult -> {
                deliver(msg.result.seq, msg.result.slotUid, SlotEvent.Discover(msg.result))
            }

            is RmnFromDevice.ContactUpdate -> {
                deliver(msg.update.seq, msg.update.contact.slotUid, SlotEvent.Contact(msg.update, false))
            }

            is RmnFromDevice.RxPacket -> {
                deliver(msg.packet.seq, msg.packet.slotUid, SlotEvent.Rx(msg.packet, cached = false))
            }

            is RmnFromDevice.CachedRecord -> {
                // Replayed records go through the same deliver path as live ones, flagged cached
                // where the event type has a flag; Unknown records are dropped without touching
                // any watermark.
                when (val r = msg.record) {
                    is RmnCachedRecord.Rx -> deliver(r.seq, r.packet.slotUid, SlotEvent.Rx(r.packet, cached = true))

                    is RmnCachedRecord.Status -> {
                        deliver(r.seq, r.status.slotUid, SlotEvent.Send(r.status, cached = true))
                    }

                    is RmnCachedRecord.ContactChange -> {
                        deliver(r.seq, r.update.contact.slotUid, SlotEvent.Contact(r.update, cached = true))
                    }

                    is RmnCachedRecord.Trace -> deliver(r.seq, r.result.slotUid, SlotEvent.Trace(r.result))
                    is RmnCachedRecord.Path -> deliver(r.seq, r.result.slotUid, SlotEvent.Path(r.result))
                    is RmnCachedRecord.Discover -> deliver(r.seq, r.result.slotUid, SlotEvent.Discover(r.result))
                    is RmnCachedRecord.Unknown -> Unit
                }
            }

            is RmnFromDevice.SyncBatchEnd -> {
                // Stored for syncLoop, which reads it after its SyncRequest returns.
                lastBatchEnd = msg.end
                // The node dropped [count] `tier` records for this slot
                for (drop in msg.end.dropped) {
                    log(
                        "Multi-node dropped ${drop.count} ${drop.tier} record(s) " +
                            "for slot ${drop.slotUid.toULong().toString(16)}",
                    )
                    // Delivered with seq 0: markDelivered never raises a watermark for it, and
                    // handOver sets no ceiling for it, so Dropped events never move acks.
                    deliver(0, drop.slotUid, SlotEvent.Dropped(drop))
                }
            }

            is RmnFromDevice.DeviceConfig, is RmnFromDevice.Unknown -> {
                Unit
            }
        }
    }

    private suspend fun upsertSlot(slot: RmnSlot) {
        // Replaces the slot with the same uid or adds it, then re-sorts: uids [1, 3] plus 2 give
        // [1, 2, 3].
        _slots.update { old -> (old.filterNot { it.slotUid == slot.slotUid } + slot).sortedBy { it.slotUid } }
        sinkFor(slot.slotUid)?.invoke(SlotEvent.Changed(slot))
    }

    // Removes the slot from the list and tells its sink, but leaves the sink attached and its held
    // events, binding and status in place.
    suspend fun markRemoved(slotUid: Long) {
        _slots.update { old -> old.filterNot { it.slotUid == slotUid } }
        sinkFor(slotUid)?.invoke(SlotEvent.Removed)
    }

    // The sink is looked up under the lock; callers invoke it after the lock is released.
    private suspend fun sinkFor(slotUid: Long): ((SlotEvent) -> Unit)? = lock.withLock { sinks[slotUid] }

    /** Live event -> its slot: to the sink if attached, else hold it if the
     * slot is bound, or drop it. */
    private suspend fun deliver(seq: Long, slotUid: Long, event: SlotEvent) {
        // The first pass only hands the event to an attached sink, so attached slots never pay for
        // an isSlotBound call.
        if (handOver(seq, slotUid, event, isBound = false)) return
        // Unattached. Ask whether the slot is bound and cache the answer; a
        // failed check counts as bound, so the event is held rather than lost.
        val bound = lock.withLock { boundCache[slotUid] }
            ?: runCatching { isSlotBound(_deviceInfo.value?.deviceId ?: 0, slotUid) }
                .getOrDefault(true)
                .also { lock.withLock { boundCache[slotUid] = it } }
        // An unbound slot's event is discarded and no watermark changes.
        if (!bound) return
        // handOver checks the sinks again under the lock, so a sink that attached while
        // isSlotBound was running receives the event directly.
        handOver(seq, slotUid, event, isBound = true)
    }

    /**
     * The handoff, under the session lock so a concurrent attach cannot
     * strand an event in the cache. True if the event was consumed.
     */
    private suspend fun handOver(seq: Long, slotUid: Long, event: SlotEvent, isBound: Boolean): Boolean =
        lock.withLock {
            val s = sinks[slotUid]
            when {
                s != null -> {
                    s(event)
                    markDelivered(slotUid, seq)
                    true
                }

                isBound -> {
                    // Hold until a sink attaches; past the cap, pin the ack
                    // watermark below this record.
                    val q = held.getOrPut(slotUid) { mutableListOf() }
                    // Past MAX_HELD_PER_SLOT the record is not stored. Only the first overflow
                    // sets the ceiling: with the list full, seq 5000 arriving pins the ceiling at
                    // 4999, and nothing in this class removes it, so later acks for the slot stay
                    // at or below 4999.
                    if (q.size < MAX_HELD_PER_SLOT) {
                        q.add(seq to event)
                    } else if (seq > 0) {
                        ackCeiling.putIfAbsent(slotUid, seq - 1)
                    }
                    // Still true when the record was discarded over the cap, so deliver does not
                    // retry it.
                    true
                }

                else -> {
                    // No sink and binding not yet known: deliver then checks whether the slot is
                    // bound.
                    false
                }
            }
        }

    // Advance the delivered watermark for the slot, never past its ack ceiling.
    private fun markDelivered(slotUid: Long, seq: Long) {
        // With ceiling 4999, delivering seq 6000 records 4999; with no ceiling, seq 6000 records
        // 6000.
        val ack = minOf(seq, ackCeiling[slotUid] ?: Long.MAX_VALUE)
        // The watermark only rises; it starts at 0, so seq 0 is never recorded.
        if (ack > (deliveredUpTo[slotUid] ?: 0)) deliveredUpTo[slotUid] = ack
    }

    /**
     * Replay the node's cached records, batch by batch, while the node says
     * `more`, each batch starting from the last seq the previous one reached.
     */
    @Suppress("TooGenericExceptionCaught") // network boundary must not kill the session
    private suspend fun syncLoop() {
        try {
            // Cleared so a batch end seen before this request is never taken for its answer.
            lastBatchEnd = null
            val firstSyncRequest = 0L
            var lastSyncRequest = firstSyncRequest
            // Starts at seq 0 with a doubled timeout, 30,000 ms with the defaults.
            var r = request(RmnToDevice.SyncRequest(firstSyncRequest, syncBatch), timeoutMs = requestTimeoutMs * 2)
            while (true) {
                if (!r.ok) {
                    log("Multi-node sync refused: ${r.code} ${r.message}")
                    return
                }
                // No batch end arrived for this request, so there is nothing to continue from.
                val end = lastBatchEnd ?: return
                // Barrier: while more is pending, the highest seq a batch
                // reached; once the node has nothing more, every seq counts
                // as drained.
                lock.withLock {
                    // A batch ending with more at lastSeq 250 raises the barrier to 250 (never
                    // lowering it); a batch without more lifts it to Long.MAX_VALUE, leaving acks
                    // capped only by the delivered watermarks.
                    drainedThrough = if (end.more) maxOf(drainedThrough, end.lastSeq) else Long.MAX_VALUE
                }
                // `more` without progress is a node that will never finish; stop.
                if (!end.more || end.lastSeq <= lastSyncRequest) return
                lastSyncRequest = end.lastSeq
                lastBatchEnd = null
                // The next batch starts from the highest seq the previous one reached.
                r = request(RmnToDevice.SyncRequest(lastSyncRequest, syncBatch), timeoutMs = requestTimeoutMs * 2)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Sync errors are only logged: the session stays open, and drainedThrough keeps its
            // last value.
            log("Multi-node sync stopped: ${e.message}")
        }
    }

    /** Push every advanced watermark to the node, periodically, capped at
     * [drainedThrough]. */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun ackLoop() {
        // Checked each round; delay is also cancellable, so a cancelled scope ends the loop.
        while (currentCoroutineIsActive()) {
            delay(ackIntervalMs)
            // Computed under the lock, sent outside it. With deliveredUpTo {7: 300},
            // drainedThrough 250 and ackedUpTo {7: 200}, slot 7 gets SyncAck 250.
            val todo = lock.withLock {
                deliveredUpTo
                    .mapValues { (_, seq) -> minOf(seq, drainedThrough) }
                    .filter { (slot, capped) -> capped > (ackedUpTo[slot] ?: 0) }
            }
            for ((slot, capped) in todo) {
                // A failed send leaves ackedUpTo unchanged, so the same value is tried again next
                // round.
                runCatching {
                    post(RmnToDevice.SyncAck(capped, slot))
                }.onSuccess {
                    lock.withLock {
                        // Rechecked under the lock so ackedUpTo only rises.
                        if (capped > (ackedUpTo[slot] ?: 0)) ackedUpTo[slot] = capped
                    }
                }
            }
        }
    }

    /** Catch a silently wedged session: after [SILENCE_BEFORE_PING_MS] of
     * receive silence, ping, and close the session if the ping gets no answer. */
    @Suppress("TooGenericExceptionCaught")
    private suspend fun pingLoop() {
        while (currentCoroutineIsActive()) {
            delay(pingIntervalMs)
            // Checked every pingIntervalMs; a ping goes out only after at least
            // SILENCE_BEFORE_PING_MS without received data, so with the defaults after 60 to 90
            // seconds of silence.
            if (currentTimeMs() - link.lastDataReceivedMs < SILENCE_BEFORE_PING_MS) continue
            try {
                // Uses its own 10,000 ms timeout rather than requestTimeoutMs.
                request(RmnToDevice.Ping, timeoutMs = 10_000)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A timeout, a failed send or an already closed session all end the session here.
                close("multi-node stopped answering")
                return
            }
        }
    }

    // Reads the calling coroutine's own context, so it reflects cancellation of the session scope.
    private suspend fun currentCoroutineIsActive(): Boolean = coroutineContext.isActive

    private companion object {
        /** Soft cap on records held per unattached slot. */
        const val MAX_HELD_PER_SLOT = 2_000

        // Receive silence after which pingLoop pings.
        const val SILENCE_BEFORE_PING_MS = 60_000L
    }
}
