/*
 * Connects to a USB serial adapter picked by a vendor:product id, asks the user for USB permission
 * when needed, and opens the adapter's first port at the configured baud rate. Received bytes go
 * from the library's reader thread into a bounded channel, which is exposed as a flow. connect
 * must run before send. disconnect stops the reader, closes the port and closes the channel, which
 * ends the flow. listDevices and findDriver both go through listDrivers, so the ids shown to the
 * user are the ids connect looks up.
 */
package chat.ramble.connection.serial

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

import chat.ramble.domain.model.ConnectionParams
import chat.ramble.protocol.Transport
import chat.ramble.protocol.TransportConnectException
import chat.ramble.protocol.TransportSendException

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.coroutines.resume

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * A [Transport] over a USB-serial connection, backed by
 * usb-serial-for-android.
 *
 * The port is opened with 8 data bits, 1 stop bit and no parity, and DTR/RTS
 * are asserted on a best-effort basis.
 *
 * Uses [UsbSerialProber] to find a driver for the device; any remaining
 * device exposing a CDC communications interface gets a [CdcAcmSerialDriver].
 */
class SerialTransport(private val params: ConnectionParams.Serial) : Transport, KoinComponent {

    private val context: Context by inject()

    /**
     * Capacity counts chunks, not bytes: once 512 unread arrays are queued, onNewData drops each
     * new chunk instead of waiting.
     */
    private val incoming = Channel<ByteArray>(capacity = 512)
    /**
     * receiveAsFlow hands each chunk to only one collector, so two collectors would split the
     * stream between them.
     */
    override val incomingBytes: Flow<ByteArray> = incoming.receiveAsFlow()

    @Volatile
    private var connected = false
    override val isConnected: Boolean get() = connected

    /** Last time we read any bytes. */
    @Volatile
    override var lastDataReceivedMs: Long = 0L
        private set

    /**
     * Set only by a successful connect and cleared by disconnect; send refuses to write while port
     * is null.
     */
    private var port: UsbSerialPort? = null
    private var ioManager: SerialInputOutputManager? = null

    override suspend fun connect() {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // An empty devicePath takes the first driver found; otherwise the id must match idOf
        // exactly.
        val driver = findDriver(usb, params.devicePath)
            ?: throw TransportConnectException("USB serial device ${params.devicePath} not found. Is it plugged in?")

        // The permission request suspends for up to PERMISSION_TIMEOUT_MS and yields false on
        // denial or timeout.
        if (!usb.hasPermission(driver.device)) {
            val granted = requestPermission(usb, driver.device)
            if (!granted) {
                // Report the human name here, not the raw `<vid>:<pid>` handle.
                val name = driver.device.productName ?: "the device"
                throw TransportConnectException("USB permission was not granted for $name")
            }
        }

        val connection = usb.openDevice(driver.device)
            ?: throw TransportConnectException("Could not open the USB device")
        val openPort = driver.ports.first()
        try {
            openPort.open(connection)
            // Eight data bits, matching the fixed framing described on the class.
            openPort.setParameters(
                params.baudRate,
                8,
                UsbSerialPort.STOPBITS_1,
                UsbSerialPort.PARITY_NONE,
            )
            // Best effort: not every driver supports the modem control lines.
            runCatching {
                openPort.setDTR(true)
                openPort.setRTS(true)
            }
        } catch (e: Exception) {
            // Closes the half-opened port and ignores any close error, so the original failure is
            // what gets reported.
            runCatching { openPort.close() }
            throw TransportConnectException("Could not open the USB serial port: ${e.message}", e)
        }
        port = openPort
        // Seeded with the connect time, so a staleness check starts from now rather than from
        // zero.
        lastDataReceivedMs = System.currentTimeMillis()

        val manager = SerialInputOutputManager(
            openPort,
            object : SerialInputOutputManager.Listener {
                override fun onNewData(data: ByteArray) {
                    // Stamp this even if incoming.trySend below drops the bytes.
                    lastDataReceivedMs = System.currentTimeMillis()
                    // Never block the USB listener thread; drop when the buffer is full.
                    if (incoming.trySend(data).isFailure)
                        Log.w("SerialTransport", "incoming buffer full, dropped ${data.size} bytes")
                }

                // The reader thread has stopped, so the transport is marked down and collectors
                // receive e as the flow's failure.
                override fun onRunError(e: Exception) {
                    connected = false
                    // Surface the read failure on the flow rather than
                    // closing it cleanly.
                    incoming.close(e)
                }
            },
        )
        ioManager = manager
        manager.start()
        // Set only after the reader has started, so isConnected never reports true before data can
        // arrive.
        connected = true
    }

    /**
     * Each step is wrapped so that one failing close cannot skip the next. On a transport that
     * never connected, the null-safe calls do nothing.
     */
    override suspend fun disconnect() {
        connected = false
        runCatching { ioManager?.stop() }
        ioManager = null
        runCatching { port?.close() }
        port = null
        incoming.close()
    }

    override suspend fun send(bytes: ByteArray) {
        val target = port ?: throw TransportSendException("USB serial port not open")
        // Synchronous library write with its own timeout, run on Dispatchers.IO.
        try {
            withContext(Dispatchers.IO) {
                target.write(bytes, WRITE_TIMEOUT_MS)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any write error marks the transport disconnected before it reaches the caller.
            connected = false
            throw TransportSendException("USB write failed: ${e.message}", e)
        }
    }

    /** Asks the user (via the system permission dialog) for access to [device].
     *  Returns false if denied or the dialog timed out. */
    private suspend fun requestPermission(usb: UsbManager, device: UsbDevice): Boolean =
        withTimeoutOrNull(PERMISSION_TIMEOUT_MS) {
            // If the timeout fires first, the coroutine is cancelled and invokeOnCancellation
            // below unregisters the receiver.
            suspendCancellableCoroutine { cont ->
                val action = "${context.packageName}.USB_PERMISSION"
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(c: Context, intent: Intent) {
                        if (intent.action != action) return
                        // Unregisters on the first matching broadcast, making the receiver
                        // one-shot.
                        runCatching { context.unregisterReceiver(this) }
                        // The guard skips the resume when the timeout has already cancelled the
                        // continuation.
                        if (cont.isActive) {
                            cont.resume(
                                intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false),
                            )
                        }
                    }
                }
                val filter = IntentFilter(action)
                // Android 13 and later require an explicit export flag for receivers registered at
                // runtime.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    context.registerReceiver(receiver, filter)
                }
                cont.invokeOnCancellation {
                    runCatching { context.unregisterReceiver(receiver) }
                }

                // The explicit package restricts delivery of the broadcast to this app.
                val intent = Intent(action).setPackage(context.packageName)
                // From Android 12 a mutability flag is required. Mutable lets the system add
                // EXTRA_PERMISSION_GRANTED to the intent.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else 0
                val pending = PendingIntent.getBroadcast(context, 0, intent, flags)
                usb.requestPermission(device, pending)
            }
        } ?: false

    companion object {
        /** Bulk-write timeout for [send]'s synchronous `UsbSerialPort.write`. */
        private const val WRITE_TIMEOUT_MS: Int = 2000

        private const val PERMISSION_TIMEOUT_MS: Long = 60_000
        /** USB interface class for Communications/CDC — see [listDrivers]. */
        private const val CDC_COMM_CLASS: Int = 0x02

        /** Stable identifier for a vendor/product pair, e.g. "10c4:ea60". */
        fun idOf(device: UsbDevice): String =
            "%04x:%04x".format(device.vendorId, device.productId)

        /**
         * Every attached USB serial device, as a stable [idOf] plus a
         * human-readable name. Connecting goes through [findDriver] by that
         * same id.
         */
        fun listDevices(context: Context): List<UsbSerialDeviceInfo> {
            val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
            return listDrivers(usb).map { driver ->
                val device = driver.device
                // A null manufacturer with product "CP2102" gives "CP2102". When both are null or
                // blank, the fallback text is used.
                val name = listOfNotNull(device.manufacturerName, device.productName)
                    .joinToString(" ")
                    .ifBlank { "USB serial device" }
                // The driver label strips the class suffix, so CdcAcmSerialDriver becomes
                // "CdcAcm".
                UsbSerialDeviceInfo(
                    id = idOf(device),
                    name = name,
                    driver = driver.javaClass.simpleName.removeSuffix("SerialDriver"),
                )
            }
        }

        fun listDrivers(usb: UsbManager): List<UsbSerialDriver> {
            val prober = UsbSerialProber.getDefaultProber()
            val known = prober.findAllDrivers(usb)
            // Devices the prober already matched are excluded by deviceId so they are not listed
            // twice.
            val seen = known.map { it.device.deviceId }.toSet()
            val cdc = usb.deviceList.values
                .filter { it.deviceId !in seen }
                .filter { dev -> (0 until dev.interfaceCount).any { dev.getInterface(it).interfaceClass == CDC_COMM_CLASS } }
                .map { CdcAcmSerialDriver(it) }
            // Prober matches come first, so an empty id in findDriver prefers a recognised driver
            // over the CDC fallback.
            return known + cdc
        }

        private fun findDriver(usb: UsbManager, id: String): UsbSerialDriver? {
            val drivers = listDrivers(usb)
            return if (id.isNotEmpty()) drivers.firstOrNull { idOf(it.device) == id } else drivers.firstOrNull()
        }
    }
}
