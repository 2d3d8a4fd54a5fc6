/*
 * Fixed GATT characteristic and descriptor UUIDs for three radio protocols plus the standard CCCD;
 * as private top-level values, only code in this file can reference them. The service UUIDs are
 * the ones BleScanner filters on (BleScanner_android.kt). BleTransport below connects to a radio
 * over them.
 */
package chat.ramble.connection.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.Transport
import chat.ramble.protocol.TransportConnectException
import chat.ramble.protocol.TransportSendException
import chat.ramble.util.currentTimeMs
import java.util.UUID
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// ── Meshtastic GATT UUIDs ───────────────────────────────────────────────────

private val TO_RADIO_UUID      = UUID.fromString("f75c76d2-129e-4dad-a1dd-7866124401e7")
private val FROM_RADIO_UUID    = UUID.fromString("2c55e69e-4993-11ed-b878-0242ac120002")
private val FROM_NUM_UUID      = UUID.fromString("ed9da18c-a800-4f66-a670-aa7547e34453")

// ── MeshCore GATT UUIDs (Nordic UART Service) ───────────────────────────────

/**
 * Under Nordic UART naming, RX is the characteristic the central writes to and TX the one the
 * peripheral notifies.
 */
private val MESHCORE_RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
private val MESHCORE_TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

// ── KISS GATT UUIDs ─────────────────────────────────────────────────────────

/**
 * The KISS characteristics share the service's suffix and differ only in the first group.
 */
private val KISS_RX_UUID  = UUID.fromString("00000002-ba2a-46c9-ae49-01b0961f68bb")
private val KISS_TX_UUID  = UUID.fromString("00000003-ba2a-46c9-ae49-01b0961f68bb")

// ── CCCD descriptor ─────────────────────────────────────────────────────────

private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * A [Transport] over Bluetooth LE GATT.
 *
 * The GATT wiring comes from [profile] when given (multi-node radios), otherwise from [protocol]:
 * Meshtastic writes ToRadio, is told by FromNum notifications that FromRadio has packets and reads
 * them until one comes back empty; MeshCore and KISS write one characteristic and receive on the
 * notifications of the other. GATT operations run one at a time from [gattQueue]. A Meshtastic
 * radio that is not bonded is bonded first, which needs the app in the foreground.
 */
@SuppressLint("MissingPermission")
class BleTransport(
    private val params: ConnectionParams.Ble,
    private val protocol: NodeProtocol,
    private val isAppInForeground: () -> Boolean,
    private val profile: BleGattProfile? = null,
) : Transport, KoinComponent {

    /** One queued GATT operation. */
    internal sealed class GattOp {
        /** Drain FromRadio until it reads empty (Meshtastic). */
        object Read : GattOp()

        class Write(val bytes: ByteArray, val done: CompletableDeferred<Unit>) : GattOp()
    }

    private val context: Context by lazy(ContextLookup(this, null, null))

    private val incoming = Channel<ByteArray>(Channel.UNLIMITED)
    override val incomingBytes: Flow<ByteArray> = incoming.receiveAsFlow()

    @Volatile
    internal var _isConnected = false
    override val isConnected: Boolean get() = _isConnected

    @Volatile
    override var lastDataReceivedMs: Long = 0L
        private set

    /**
     * Meshtastic FromRadio packets and MeshCore notifications are whole frames; KISS and the
     * multi-node link (length-framed) are streams.
     */
    override val framesAreSelfDelimited: Boolean
        get() = profile == null && protocol != NodeProtocol.APRS

    internal val gattQueue = Channel<GattOp>(Channel.UNLIMITED)

    /** Pending [connect], resumed once services are discovered and the MTU is settled. */
    @Volatile
    internal var connectContinuation: CancellableContinuation<Unit>? = null

    @Volatile
    internal var gatt: BluetoothGatt? = null

    private var scope: CoroutineScope? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    private var fromRadioChar: BluetoothGattCharacteristic? = null
    private var mtu = DEFAULT_MTU

    /** Set once the link is fully up; a drop before that counts as an early drop. */
    @Volatile
    private var setUp = false

    // Completed by the GATT callback for the operation in flight.
    @Volatile
    private var gattCompletion: CompletableDeferred<Unit>? = null
    @Volatile
    private var readCompletion: CompletableDeferred<ByteArray>? = null

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices()
                return
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED) return
            linkLost("Bluetooth link to ${params.deviceName} lost (status $status)")
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(TransportConnectException("Service discovery failed (status $status)"))
                return
            }
            // The MTU decides how much one write can carry; its answer completes the connect.
            if (!g.requestMtu(REQUESTED_MTU)) connectContinuation?.let { if (it.isActive) it.resume(Unit) }
        }

        override fun onMtuChanged(g: BluetoothGatt, newMtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu
            connectContinuation?.let { if (it.isActive) it.resume(Unit) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            complete(status)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            complete(status)
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            read(value, status)
        }

        @Deprecated("Used below API 33")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            read(c.value ?: ByteArray(0), status)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            changed(c, value)
        }

        @Deprecated("Used below API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            changed(c, c.value ?: ByteArray(0))
        }
    }

    override suspend fun connect() {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = manager.adapter ?: throw TransportConnectException("This device has no Bluetooth")
        if (!adapter.isEnabled) throw TransportConnectException("Bluetooth is turned off")
        val device = adapter.getRemoteDevice(params.deviceAddress)
        if (profile == null && protocol == NodeProtocol.MESHTASTIC &&
            device.bondState != BluetoothDevice.BOND_BONDED
        ) {
            bond(device)
        }
        setUp = false
        // A timeout is a failed connect, not a cancellation of the caller.
        withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            suspendCancellableCoroutine<Unit> { cont ->
                connectContinuation = cont
                // A cancelled or timed-out connect tears the half-open GATT down.
                cont.invokeOnCancellation(ConnectCleanup(this@BleTransport))
                gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            }
        } ?: throw TransportConnectException("${params.deviceName} did not answer over Bluetooth")
        connectContinuation = null
        val g = gatt ?: throw TransportConnectException("Bluetooth link closed while connecting")
        val wiring = profile ?: profileFor(protocol)
        try {
            val service = g.getService(UUID.fromString(wiring.service))
                ?: throw TransportConnectException("${params.deviceName} does not offer the ${protocol.name} service")
            writeChar = service.getCharacteristic(UUID.fromString(wiring.write))
            notifyChar = service.getCharacteristic(UUID.fromString(wiring.notify))
            fromRadioChar = if (profile == null && protocol == NodeProtocol.MESHTASTIC) {
                service.getCharacteristic(FROM_RADIO_UUID)
            } else {
                null
            }
            val notify = notifyChar
            if (writeChar == null || notify == null ||
                (profile == null && protocol == NodeProtocol.MESHTASTIC && fromRadioChar == null)
            ) {
                throw TransportConnectException("${params.deviceName} is missing a ${protocol.name} characteristic")
            }
            enableNotifications(g, notify)
        } catch (e: Exception) {
            g.disconnect()
            g.close()
            gatt = null
            throw e
        }
        lastDataReceivedMs = currentTimeMs()
        _isConnected = true
        setUp = true
        BleEarlyDrops.connected(params.deviceAddress)
        val s = CoroutineScope(Dispatchers.IO + SupervisorJob()).also { scope = it }
        s.launch { runGattQueue() }
        if (fromRadioChar != null) {
            // Packets may already be waiting, and FromNum notifications can be missed.
            gattQueue.trySend(GattOp.Read)
            s.launch { pollGattReads() }
        }
    }

    override suspend fun disconnect() {
        _isConnected = false
        scope?.cancel()
        scope = null
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        incoming.close()
    }

    override suspend fun send(bytes: ByteArray) {
        if (!_isConnected) throw TransportSendException("Bluetooth link to ${params.deviceName} is not connected")
        // A KISS stream is cut to the MTU; frame protocols send each frame in one write.
        val chunks = if (framesAreSelfDelimited) listOf(bytes) else bytes.asList().chunked(mtu - 3) { it.toByteArray() }
        for (chunk in chunks) {
            val done = CompletableDeferred<Unit>()
            gattQueue.send(GattOp.Write(chunk, done))
            try {
                done.await()
            } catch (e: TransportSendException) {
                throw e
            } catch (e: Exception) {
                throw TransportSendException("Bluetooth write failed: ${e.message}", e)
            }
        }
    }

    /** Runs the queued GATT operations one after the other while the link is up. */
    private suspend fun runGattQueue() {
        for (op in gattQueue) {
            when (op) {
                is GattOp.Write -> {
                    val result = runCatching { writeCharacteristic(op.bytes) }
                    result.exceptionOrNull()?.let { op.done.completeExceptionally(it) } ?: op.done.complete(Unit)
                    // Meshtastic answers a write through FromRadio.
                    if (fromRadioChar != null && result.isSuccess) drainFromRadio()
                }
                GattOp.Read -> if (fromRadioChar != null) drainFromRadio()
            }
        }
    }

    private suspend fun writeCharacteristic(bytes: ByteArray) {
        val g = gatt ?: throw TransportSendException("Bluetooth link closed")
        val c = writeChar ?: throw TransportSendException("No write characteristic")
        val completion = CompletableDeferred<Unit>()
        gattCompletion = completion
        val noResponse = c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0 &&
            c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
        val writeType = if (noResponse) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeCharacteristic(c, bytes, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            c.writeType = writeType
            @Suppress("DEPRECATION")
            c.value = bytes
            @Suppress("DEPRECATION")
            g.writeCharacteristic(c)
        }
        if (!started) throw TransportSendException("Bluetooth write was refused")
        withTimeoutOrNull(GATT_OP_TIMEOUT_MS) { awaitGattCompletion(completion) }
            ?: throw TransportSendException("Bluetooth write was not confirmed", mayHaveArrived = true)
    }

    /** Reads FromRadio until the radio hands back an empty packet. */
    private suspend fun drainFromRadio() {
        val c = fromRadioChar ?: return
        while (_isConnected) {
            val g = gatt ?: return
            val completion = CompletableDeferred<ByteArray>()
            readCompletion = completion
            if (!g.readCharacteristic(c)) return
            val packet = withTimeoutOrNull(GATT_OP_TIMEOUT_MS) { completion.await() } ?: return
            if (packet.isEmpty()) return
            received(packet)
        }
    }

    private suspend fun enableNotifications(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
        g.setCharacteristicNotification(c, true)
        val cccd = c.getDescriptor(CCCD_UUID) ?: return
        val value = if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        val completion = CompletableDeferred<Unit>()
        gattCompletion = completion
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.writeDescriptor(cccd, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            cccd.value = value
            @Suppress("DEPRECATION")
            g.writeDescriptor(cccd)
        }
        if (!started) throw TransportConnectException("Could not subscribe to ${params.deviceName}")
        withTimeoutOrNull(GATT_OP_TIMEOUT_MS) { awaitGattCompletion(completion) }
            ?: throw TransportConnectException("${params.deviceName} did not confirm the subscription")
    }

    /** Bonds [device], waiting for the system pairing dialog to finish. */
    private suspend fun bond(device: BluetoothDevice) {
        // The pairing dialog needs the app on screen.
        if (!isAppInForeground()) {
            throw BlePairingRequiredException("Open Ramble to pair with ${params.deviceName}")
        }
        val bonded = CompletableDeferred<Boolean>()
        val receiver = BondStateReceiver(device, bonded)
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        try {
            if (!device.createBond() && device.bondState != BluetoothDevice.BOND_BONDING) {
                throw BlePairingRequiredException("Could not start pairing with ${params.deviceName}")
            }
            val ok = withTimeoutOrNull(BOND_TIMEOUT_MS) { awaitBonded(bonded) }
            if (ok != true) throw BlePairingRequiredException("Pairing with ${params.deviceName} was not completed")
        } finally {
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    private fun complete(status: Int) {
        val completion = gattCompletion ?: return
        gattCompletion = null
        if (status == BluetoothGatt.GATT_SUCCESS) {
            completion.complete(Unit)
        } else {
            completion.completeExceptionally(TransportSendException("GATT operation failed (status $status)"))
        }
    }

    private fun read(value: ByteArray, status: Int) {
        val completion = readCompletion ?: return
        readCompletion = null
        completion.complete(if (status == BluetoothGatt.GATT_SUCCESS) value else ByteArray(0))
    }

    private fun changed(c: BluetoothGattCharacteristic, value: ByteArray) {
        if (fromRadioChar != null && c.uuid == FROM_NUM_UUID) {
            // FromNum only says that FromRadio has packets waiting.
            gattQueue.trySend(GattOp.Read)
            return
        }
        received(value)
    }

    private fun received(bytes: ByteArray) {
        lastDataReceivedMs = currentTimeMs()
        incoming.trySend(bytes)
    }

    private fun failConnect(e: Exception) {
        connectContinuation?.let { if (it.isActive) it.resumeWithException(e) }
    }

    private fun linkLost(message: String) {
        val wasUp = setUp
        _isConnected = false
        if (!wasUp) {
            // A radio that keeps dropping before setup has most likely lost this phone's pairing.
            val e = if (BleEarlyDrops.dropped(params.deviceAddress)) {
                BlePairingRequiredException(BleEarlyDrops.message(params.deviceName, "Bluetooth settings"))
            } else {
                TransportConnectException(message)
            }
            failConnect(e)
            gattCompletion?.completeExceptionally(e)
            if (connectContinuation == null) incoming.close(e)
            return
        }
        gattCompletion?.completeExceptionally(TransportSendException(message))
        readCompletion?.complete(ByteArray(0))
        incoming.close(TransportConnectException(message))
    }

    private companion object {
        const val DEFAULT_MTU = 23
        const val REQUESTED_MTU = 512
        const val CONNECT_TIMEOUT_MS = 20_000L
        const val GATT_OP_TIMEOUT_MS = 5_000L
        const val BOND_TIMEOUT_MS = 60_000L

        fun profileFor(protocol: NodeProtocol): BleGattProfile = when (protocol) {
            NodeProtocol.MESHTASTIC -> BleGattProfile(
                service = MESHTASTIC_SERVICE.uuid.toString(),
                write = TO_RADIO_UUID.toString(),
                notify = FROM_NUM_UUID.toString(),
            )
            NodeProtocol.MESHCORE -> BleGattProfile(
                service = MESHCORE_SERVICE.uuid.toString(),
                write = MESHCORE_RX_UUID.toString(),
                notify = MESHCORE_TX_UUID.toString(),
            )
            NodeProtocol.APRS -> BleGattProfile(
                service = KISS_SERVICE.uuid.toString(),
                write = KISS_RX_UUID.toString(),
                notify = KISS_TX_UUID.toString(),
            )
        }
    }
}
