/*
 * Carries bytes over a TCP socket for the Transport interface, either wrapped in a four-byte sync,
 * magic and length header or passed through untouched. connect must run first: it opens the socket
 * under a timeout, stores the writer that send uses, and starts a background reader that pushes
 * received data into a bounded channel exposed as incomingBytes. The reader, send failures and the
 * selector's exception handler all clear the shared connected flag, and the reader stamps
 * lastDataReceivedMs after each chunk or complete frame. disconnect stops the reader first, then
 * closes the channel, scope, socket and selector.
 */
package chat.ramble.connection.tcp

import chat.ramble.protocol.Transport
import chat.ramble.protocol.TransportConnectException
import chat.ramble.protocol.TransportSendException
import chat.ramble.util.currentTimeMs
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readFully
import io.ktor.utils.io.writeFully
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Ktor-sockets TCP implementation of the byte [Transport].
 *
 * In [Framing.MESHTASTIC] mode each frame on the wire is
 *
 *     [0x94][0xC3][len_hi][len_lo][payload]
 *
 * where `0x94` is a sync byte, `0xC3` is a magic byte, and `len` is a
 * big-endian uint16 giving the payload length. Outgoing sends
 * prepend the header; incoming reads parse and emit the unframed payload on
 * [incomingBytes].
 *
 * Lifecycle:
 * - [connect] opens the socket and launches a reader coroutine.
 * - [disconnect] cancels the reader and closes the socket.
 * - On read error or remote close we flip [isConnected] to false and close
 *   [incomingBytes].
 */
class TcpTransport(
    private val host: String,
    private val port: Int,
    private val framing: Framing = Framing.MESHTASTIC,
) : Transport {

    /**
     * Holds up to 64 pending chunks or frames; when it is full, MESHTASTIC and RAW reads drop data
     * while RMN suspends the reader. It is closed by disconnect, or with the failure as its cause
     * when reading fails, which ends collection of incomingBytes.
     */
    private val _incomingChannel = Channel<ByteArray>(64)
    /**
     * receiveAsFlow lets several collectors share the channel, with each element delivered to only
     * one of them.
     */
    override val incomingBytes: Flow<ByteArray> = _incomingChannel.receiveAsFlow()

    private val _isConnected = MutableStateFlow(false)
    override val isConnected: Boolean get() = _isConnected.value

    override val needsAppKeepalive: Boolean get() = framing == Framing.MESHTASTIC

    /**
     * Volatile because the reader coroutine writes it on an IO thread while callers read it from
     * other threads.
     */
    @Volatile
    private var _lastDataReceivedMs: Long = 0L
    override val lastDataReceivedMs: Long get() = _lastDataReceivedMs

    /**
     * Set by connect and cleared back to null by disconnect; send relies on writeChannel being
     * non-null to know a connection is open.
     */
    private var selectorManager: SelectorManager? = null
    private var socket: Socket? = null
    private var writeChannel: ByteWriteChannel? = null
    private var readJob: Job? = null
    private var readScope: CoroutineScope? = null

    override suspend fun connect() {
        // Catches uncaught failures in the selector's coroutines and marks the transport
        // disconnected so callers notice.
        val handler = CoroutineExceptionHandler { _, throwable ->
            println("TcpTransport selector error: ${throwable.message}")
            _isConnected.value = false
        }
        val manager = SelectorManager(Dispatchers.IO + handler)
        selectorManager = manager
        try {
            // withTimeout throws TimeoutCancellationException after 10,000 ms; it is caught
            // separately so the caller gets a TransportConnectException rather than what looks
            // like cancellation.
            socket = withTimeout(CONNECT_TIMEOUT_MS) {
                aSocket(manager).tcp().connect(host, port) {
                    keepAlive = true
                    noDelay = true
                }
            }
        } catch (e: TimeoutCancellationException) {
            // The selector is closed on any connect failure so its IO resources do not outlive the
            // attempt.
            runCatching { manager.close() }
            selectorManager = null
            throw TransportConnectException(
                "TCP connect to $host:$port timed out after ${CONNECT_TIMEOUT_MS}ms",
            )
        } catch (e: Exception) {
            runCatching { manager.close() }
            selectorManager = null
            throw e
        }
        // The flag and timestamp are set before the reader starts, so a check made right after
        // connect sees the current time rather than 0.
        _isConnected.value = true
        _lastDataReceivedMs = currentTimeMs()

        val activeSocket = socket!!
        // autoFlush makes each writeFully go out without an explicit flush, so the header and
        // payload in send need no flush call.
        writeChannel = activeSocket.openWriteChannel(autoFlush = true)
        val readChannel = activeSocket.openReadChannel()
        // A scope independent of the caller lets the reader keep running after connect returns;
        // only disconnect cancels it.
        val scope = CoroutineScope(Dispatchers.IO)
        readScope = scope
        val useRmnFraming = framing == Framing.RMN
        val rawMode = framing == Framing.RAW || useRmnFraming
        readJob = scope.launch {
            try {
                if (rawMode) {
                    // Raw byte mode (RAW or RMN): emit whatever arrives
                    // transparently. Meshtastic framing doesn't apply.
                    val buf = ByteArray(RAW_READ_BUFFER_BYTES)
                    while (isActive) {
                        // readAvailable returns -1 at end of stream, which is treated as the peer
                        // closing, and 0 when nothing was copied.
                        val read = readChannel.readAvailable(buf, 0, buf.size)
                        if (read < 0) {
                            throw TransportConnectException("TCP connection closed by $host:$port")
                        }
                        if (read == 0) continue
                        _lastDataReceivedMs = currentTimeMs()
                        // buf is reused on the next read, so only the filled part is copied; for
                        // example, 300 bytes read gives a 300-byte array.
                        val chunk = buf.copyOf(read)
                        if (useRmnFraming) {
                            // RMN chunks must not be dropped; suspend for
                            // back-pressure instead.
                            _incomingChannel.send(chunk)
                        } else {
                            // Bounded buffer: drop the chunk when full.
                            val r = _incomingChannel.trySend(chunk)
                            if (r.isFailure) {
                                println("TcpTransport incoming buffer full, dropped $read bytes")
                            }
                        }
                    }
                    return@launch
                }
                while (isActive) {
                    // Scan for the Meshtastic sync+magic two-byte preamble.
                    if (readChannel.readUnsignedByte() != 0x94) continue
                    var next = readChannel.readUnsignedByte()
                    // Skip any duplicate sync bytes while looking for the magic.
                    while (next == 0x94) next = readChannel.readUnsignedByte()
                    // Any byte other than 0xC3 here restarts the scan, and that byte itself is
                    // discarded.
                    if (next != 0xC3) continue

                    val lenHi = readChannel.readUnsignedByte()
                    val lenLo = readChannel.readUnsignedByte()
                    // Big-endian: 0x01 then 0x2C gives 300. The value cannot exceed 65535, so the
                    // check below rejects only 0.
                    val payloadLen = (lenHi shl 8) or lenLo
                    // A zero-length frame carries nothing; drop it and
                    // resume scanning for the next preamble.
                    if (payloadLen !in 1..65535) {
                        continue
                    }
                    val payload = ByteArray(payloadLen)
                    // readFully suspends until every payload byte arrives, so a frame split across
                    // TCP segments is put back together.
                    readChannel.readFully(payload)
                    _lastDataReceivedMs = currentTimeMs()
                    val r = _incomingChannel.trySend(payload)
                    if (r.isFailure) {
                        println("TcpTransport incoming buffer full, dropped ${payload.size}-byte frame")
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelAndJoin in disconnect completes without
                // the channel being closed with an error here.
                throw e
            } catch (e: Exception) {
                println("TcpTransport read error: ${e.message}")
                // Closing with the exception makes collectors of incomingBytes fail with it
                // instead of completing normally.
                _incomingChannel.close(e)
                runCatching { socket?.close() }
                runCatching { selectorManager?.close() }
            } finally {
                // Runs on every exit, including cancellation and remote close, so isConnected
                // always ends false once the reader stops.
                _isConnected.value = false
            }
        }
    }

    override suspend fun disconnect() {
        // Cleared first so isConnected already reports false while teardown is still in progress.
        _isConnected.value = false
        // cancelAndJoin waits until the reader's finally block has run before the channel and
        // socket are closed.
        readJob?.cancelAndJoin()
        readJob = null
        _incomingChannel.close()
        readScope?.cancel()
        readScope = null
        writeChannel = null
        runCatching { socket?.close() }
        socket = null
        runCatching { selectorManager?.close() }
        selectorManager = null
    }

    override suspend fun send(bytes: ByteArray) {
        // writeChannel is null before connect and after disconnect, so either case fails here
        // without touching the socket.
        val writer = writeChannel ?: throw TransportSendException("TCP socket not connected")
        try {
            if (framing == Framing.RAW || framing == Framing.RMN) {
                // Raw byte mode: write the payload exactly as-is (no
                // Meshtastic framing).
                writer.writeFully(bytes)
                return
            }
            // The length goes out as two big-endian bytes: a 300-byte payload gets 0x01, 0x2C
            // after the sync and magic bytes.
            val payloadLen = bytes.size
            // 4-byte header: sync + magic + length(uint16 BE).
            val header = byteArrayOf(
                0x94.toByte(),
                0xC3.toByte(),
                (payloadLen shr 8).toByte(),
                payloadLen.toByte(),
            )
            writer.writeFully(header)
            writer.writeFully(bytes)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            println("TcpTransport write error: ${t.message}")
            // A write failure marks the transport disconnected and wraps the cause so callers can
            // tell it apart from other errors.
            _isConnected.value = false
            throw TransportSendException("TCP write failed: ${t.message}", t)
        }
    }

    /**
     * Reads exactly one byte and returns it as an unsigned value (0..255).
     */
    private suspend fun ByteReadChannel.readUnsignedByte(): Int {
        // A one-byte array per call keeps the read on readFully, which suspends until the byte is
        // available.
        val buf = ByteArray(1)
        readFully(buf)
        return buf[0].toInt() and 0xFF
    }

    companion object {
        /**
         * The connect timeout is in milliseconds; the raw buffer size caps how many bytes one RAW
         * or RMN chunk can hold.
         */
        private const val CONNECT_TIMEOUT_MS: Long = 10_000L
        private const val RAW_READ_BUFFER_BYTES: Int = 1024
    }

    /**
     * Stream framing modes.
     *
     * - [MESHTASTIC]: the `0x94 0xC3` + uint16 length envelope. This is the
     *   only mode that asks for an application-level keepalive.
     * - [RAW]: bytes pass through exactly as received / sent, with no framing
     *   and no keepalive. Received chunks are dropped when the incoming
     *   buffer is full.
     * - [RMN]: bytes pass through exactly as received / sent like [RAW], but
     *   received chunks are never dropped; the reader suspends until the
     *   incoming buffer has room.
     */
    enum class Framing { MESHTASTIC, RAW, RMN }
}
