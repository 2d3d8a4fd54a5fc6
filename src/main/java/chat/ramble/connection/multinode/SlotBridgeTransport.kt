/*
 * Bridges one slot of a shared multi-node session to the Transport interface. connect leases a
 * session, checks the cached device id and that the slot exists, and resumes a paused slot. It
 * then starts three coroutines on a private scope: the output pump runs queued work in order, the
 * command pump feeds each sent frame to onCommand, and a watcher posts Closed when the session
 * closes. Slot events enter through attachEvents and post, so they share one ordered queue with
 * the close report, and frames for the app leave through emit into incomingBytes. disconnect
 * cancels the scope, closes the frame flow and returns the lease, while helpers keep the device's
 * watched app-channel hashes in step with the store.
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.rmnIdHex
import chat.ramble.protocol.Transport
import chat.ramble.protocol.TransportConnectException
import chat.ramble.protocol.TransportSendException
import chat.ramble.protocol.multinode.RmnChannel
import chat.ramble.protocol.multinode.RmnSlot
import chat.ramble.protocol.multinode.RmnSlotConfig
import chat.ramble.protocol.multinode.RmnToDevice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Shared plumbing for the multi-node slot transports.
 *
 * Each transport leases a [MultiNodeSession] for its slot, runs its slot events and outgoing
 * frames on pumps of their own, and leaves the replies to subclasses via [onEvent] and [onCommand].
 */
abstract class SlotBridgeTransport(
    private val sessions: MultiNodeSessions,
    protected val params: ConnectionParams.MultiNode,
    protected val log: (String) -> Unit,
    private val appStore: AppChannelStore,
    protocol: NodeProtocol,
) : Transport {

    /**
     * Unbounded, so emit never waits for room; once closed by disconnect, endLink or a
     * Closed/Removed event, collectors of incomingBytes see the end or the given exception.
     */
    private val frames = Channel<ByteArray>(Channel.UNLIMITED)
    override val incomingBytes: Flow<ByteArray> = frames.receiveAsFlow()

    /** App channels watched on this slot — see [AppChannelTable]. */
    protected val apps = AppChannelTable(protocol)

    /**
     * Numeric form of the slot id, used to find this slot in the session's list and in every
     * request; params.slotUid is the form shown in messages.
     */
    protected val slotUid: Long = params.slotUidLong.toLong()

    /** Leased on [connect] and returned on [disconnect]. */
    private var currentSession: MultiNodeSession? = null

    /** Events are attached at most once per transport; see [attachEvents]. */
    private var attached = false

    /**
     * Live link, as distinct from "lease held". Set at the end of [connect]; cleared by
     * [disconnect], [endLink] and the Closed/Removed events in [handleEvent].
     */
    @Volatile
    private var connected = false

    /**
     * Needs both the live-link flag and a READY session, so a lease on a session that is still
     * handshaking or has closed reads false.
     */
    override val isConnected: Boolean
        get() = connected && currentSession?.state?.value == MultiNodeSession.State.READY

    /**
     * 0 when no session is leased.
     */
    override val lastDataReceivedMs: Long
        get() = currentSession?.lastDataReceivedMs ?: 0

    /**
     * Throws TransportSendException instead of yielding null, so subclass code running after
     * disconnect fails the same way a send would.
     */
    protected val session: MultiNodeSession
        get() = currentSession ?: throw TransportSendException("Multi-node slot not connected")

    /**
     * Looked up afresh on every read, so it follows the session's current slot list and throws
     * once the slot has gone.
     */
    protected val slot: RmnSlot
        get() = session.slots.value.firstOrNull { it.slotUid == slotUid }
            ?: throw TransportSendException("Slot ${params.slotUid} is no longer on the device")

    // MARK: - Pumps

    /** Runs the pumps; created on [connect], cancelled on [disconnect]. */
    private var scope: CoroutineScope? = null

    // Work run in order on the output pump: slot events and whatever [post] queues.
    internal val output = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    // Outgoing frames, handled one at a time by [onCommand].
    internal val commands = Channel<ByteArray>(Channel.UNLIMITED)

    /**
     * The lease is taken first so its cached device info and slot list can be checked; every
     * failure before the pumps start hands the lease back and clears currentSession.
     */
    override suspend fun connect() {
        val s = sessions.acquire(params.link)
        currentSession = s
        // A cached device id that differs means another multi-node sits behind this link.
        s.deviceInfo.value?.deviceId?.let { cached ->
            if (cached != params.deviceIdLong.toLong()) {
                // Released here because currentSession is cleared next, which would leave
                // disconnect nothing to return.
                sessions.release(params.link, s)
                currentSession = null
                throw TransportConnectException(
                    "The device at ${params.link.displayName} is multi-node ${rmnIdHex(cached)}, not ${params.deviceId}",
                )
            }
        }
        // Matched against the session's slot list as it stands now; a slot deleted on the device
        // fails the connect.
        val found = s.slots.value.firstOrNull { it.slotUid == slotUid }
        if (found == null) {
            sessions.release(params.link, s)
            currentSession = null
            throw TransportConnectException("Slot ${params.slotUid} is no longer on multi-node ${params.deviceId}")
        }
        // A paused slot is asked to resume; a refusal is only logged.
        if (!found.enabled) {
            // Awaits the device's reply, but connect goes on whether or not resumed.ok.
            val resumed = s.request(RmnToDevice.SetSlotEnabled(slotUid, true))
            log(
                if (resumed.ok) {
                    "Multi-node slot ${params.slotUid} was paused: resumed"
                } else {
                    "Multi-node slot ${params.slotUid} is paused and would not resume: ${resumed.code} ${resumed.message}"
                },
            )
        }
        // SupervisorJob keeps one pump's failure from cancelling the others.
        val sessionScope = CoroutineScope(Dispatchers.Default + SupervisorJob()).also { scope = it }
        sessionScope.launch {
            for (event in output) {
                try {
                    // Each block finishes before the next starts, so events and posted work never
                    // overlap.
                    event()
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope in disconnect still ends the loop
                    // instead of being logged as a failure.
                    throw e
                } catch (e: Exception) {
                    // One failed handler must not stop the drain.
                    log("Multi-node slot ${params.slotUid}: event handling failed: ${e.message}")
                }
            }
        }
        sessionScope.launch {
            for (frame in commands) {
                try {
                    onCommand(frame)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Logged and handed to the subclass; the pump keeps going.
                    log("Multi-node slot ${params.slotUid}: command failed: ${e.message}")
                    // Runs on the command pump itself, so the next frame waits until the subclass
                    // has handled this failure.
                    onCommandFailed(frame, e)
                }
            }
        }
        // The session closing is reported through the same queue as the slot's events.
        sessionScope.launch {
            // Suspends until the state turns CLOSED; if disconnect cancels the scope first,
            // nothing is posted.
            s.state.first { it == MultiNodeSession.State.CLOSED }
            // Goes through post so the close is handled after every event already queued; a null
            // closeReason becomes "closed".
            post { handleEvent(SlotEvent.Closed(s.closeReason ?: "closed")) }
        }
        // Set only after all checks pass and the pumps start, so send rejects frames during a
        // connect that fails.
        connected = true
    }

    /** Subscribes to the slot's events once; each is handled in order on the output pump. */
    internal suspend fun attachEvents() {
        // The flag is set before the suspending attach, so a second call made meanwhile returns at
        // once.
        if (attached) return
        attached = true
        // The callback only queues; handleEvent runs later on the output pump, keeping events in
        // arrival order.
        session.attach(slotUid) { event -> post { handleEvent(event) } }
    }

    /**
     * Stops the pumps, closes the frame flow and returns the lease. Returns early when neither
     * connected nor holding a session.
     */
    override suspend fun disconnect() {
        // Makes a repeated disconnect return at once.
        if (!connected && currentSession == null) return
        connected = false
        val s = currentSession
        currentSession = null
        // Cancelling the scope ends all three pumps; work still in output and frames still in
        // commands are not run.
        scope?.cancel()
        scope = null
        // Closed without a cause, so collectors of incomingBytes complete normally.
        frames.close()
        // With no lease held there is nothing to detach or release.
        s ?: return
        // Detaching is best-effort; the session is released regardless.
        runCatching { s.detach(slotUid) }
        // Reached even when detach threw, since runCatching absorbs the failure.
        sessions.release(params.link, s)
    }

    override suspend fun send(bytes: ByteArray) {
        // Checks only the flag, so after endLink or a Closed event send throws even though the
        // lease is still held.
        if (!connected) throw TransportSendException("Multi-node slot ${params.slotUid} is disconnected")
        // Non-blocking: the command pump picks it up.
        commands.trySend(bytes)
    }

    // MARK: - Subclass surface

    /** Slot events other than Closed and Removed, in order on the output pump. */
    protected abstract suspend fun onEvent(event: SlotEvent)

    /** Handles one outgoing frame at a time on the command pump. */
    protected abstract suspend fun onCommand(frame: ByteArray)

    /** Called after [onCommand] throws; does nothing by default. */
    protected open suspend fun onCommandFailed(frame: ByteArray, error: Exception) = Unit

    /**
     * The result of trySend is not checked; once frames is closed the frame is not delivered.
     */
    internal fun emit(frame: ByteArray) {
        frames.trySend(frame)
    }

    /**
     * Ends this connection without ending the transport: drops [connected] and fails the frame
     * flow with [reason].
     */
    internal fun endLink(reason: String) {
        // The session stays leased and the pumps keep running; disconnect is still needed to
        // release them.
        connected = false
        frames.close(TransportConnectException(reason))
    }

    /** Queue work behind the events already received. */
    protected fun post(block: suspend () -> Unit) {
        // Never suspends because output is unbounded; queued blocks run only while the output pump
        // is alive.
        output.trySend(block)
    }

    /** Closed and Removed end the link; any other event goes to [onEvent]. */
    internal suspend fun handleEvent(event: SlotEvent) {
        // Closed and Removed fail the frame flow with a TransportConnectException carrying the
        // cause, so a collector learns why the link ended; the lease still waits for disconnect.
        when (event) {
            is SlotEvent.Closed -> {
                connected = false
                frames.close(TransportConnectException("Multi-node link: ${event.reason}"))
            }
            SlotEvent.Removed -> {
                connected = false
                frames.close(TransportConnectException("Slot was removed from the multi-node"))
            }
            else -> onEvent(event)
        }
    }

    /** Whether the device's reported features allow watching app channels. */
    protected val watching: Boolean
        get() = AppChannelTable.watches(currentSession?.capabilities?.value?.features)

    /** Whether the device's reported features allow sending on app channels. */
    protected val appSends: Boolean
        get() = AppChannelTable.appSends(currentSession?.capabilities?.value?.features)

    /** The channels kept as full channels: index 0 and any primary. */
    protected fun fullChannels(channels: List<RmnChannel>?): List<RmnChannel> =
        (channels ?: emptyList()).filter { it.index == 0 || it.primary }

    /**
     * The device's channels as given when not watching; otherwise its full channels plus the app
     * channels, sorted by index.
     */
    protected fun reportedChannels(device: List<RmnChannel>?): List<RmnChannel> {
        // When not watching, the device list is returned as given, with null becoming empty.
        if (!watching) return device ?: emptyList()
        val mine = apps.channels.map {
            RmnChannel(
                index = it.index,
                name = it.name,
                secret = it.secret,
                primary = false,
                // Without a stored precision, 32 bits.
                positionPrecisionBits = it.precisionBits ?: 32,
            )
        }
        // Example: device channels 0, 3 (primary) and 5 plus app channel 2 give 0, 2, 3; channel 5
        // is dropped as neither index 0 nor primary.
        return (fullChannels(device) + mine).sortedBy { it.index }
    }

    /** Slot config with the channels sorted by index and, when watching, the watched hashes. */
    protected fun channelSection(full: List<RmnChannel>) = RmnSlotConfig(
        channels = full.sortedBy { it.index },
        watchedHashes = if (watching) apps.watchedHashes() else null,
    )

    /**
     * Seeds the app table from the store and the slot's channels, then pushes the watch list if
     * it changed. A failed load counts as an empty store.
     */
    protected suspend fun seedAppChannels() {
        if (!watching) return
        // Read before the store is loaded, so a slot that has gone throws first.
        val s = slot
        val stored = runCatching { appStore.load() }.getOrDefault(emptyList())
        // A null slot channel list counts as empty.
        apps.seed(stored, s.config.channels ?: emptyList())
        pushWatchIfChanged()
    }

    /**
     * Re-reads the store and pushes the watch list if it changed. No-op unless watching; a failed
     * load counts as an empty store.
     */
    suspend fun refreshAppChannels() {
        if (!watching) return
        val stored = runCatching { appStore.load() }.getOrDefault(emptyList())
        apps.refreshCached(stored)
        pushWatchIfChanged()
    }

    /**
     * Sends an UpdateSlot when the slot holds channels besides its full ones or its watched
     * hashes differ from the table's; shared by the two entry points above.
     */
    internal suspend fun pushWatchIfChanged() {
        val s = slot
        val desiredChannels = fullChannels(s.config.channels)
        val desired = apps.watchedHashes()
        // A slot with no watched hashes compares as an empty set.
        val current = s.config.watchedHashes ?: ByteArray(0)
        // Skips only when both hold. Slot channels 0, 1 (primary) and 4 give two full channels
        // against three, so an update is sent even if the hashes match. Hashes compare as sets, so
        // 7, 9 equals 9, 7, 9.
        if (desiredChannels.size == (s.config.channels ?: emptyList()).size &&
            desired.toSet() == current.toSet()
        ) return
        // The update carries only the full channels, so app channels held in the slot config are
        // dropped from it.
        val result = session.request(
            RmnToDevice.UpdateSlot(slotUid, channelSection(desiredChannels)),
        )
        // A refusal is only logged; the table keeps its state, and the next call compares again.
        log(
            if (result.ok) "Multi-node slot ${params.slotUid}: " +
                "${desiredChannels.size} full channel(s), watching ${desired.size} hash(es)" else
                "Multi-node slot ${params.slotUid}: watch list refused: ${result.code} ${result.message}",
        )
    }

    /**
     * Each emitted ByteArray is one whole frame, so readers need not split the stream.
     */
    override val framesAreSelfDelimited: Boolean get() = true
}
