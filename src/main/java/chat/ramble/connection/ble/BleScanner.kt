/*
 * Turns Android BLE scan callbacks into Kotlin flows of discovered devices: one flow per node
 * protocol, and one for multi-node devices. Each collection looks up the system adapter, starts a
 * low-latency scan, pushes every accepted result into the flow with trySend, and stops the scan
 * when the collector cancels. If the adapter or its LE scanner is missing, the flow closes with an
 * IllegalStateException before any scan starts. scan() also stores its callback in a shared field
 * so that stop() can end that scan from outside the flow.
 */
package chat.ramble.connection.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class BleScanner(private val context: Context) {
    /**
     * Holds the callback registered by the most recent scan() and is cleared by stop(); a later
     * scan() overwrites it.
     */
    private var callback: ScanCallback? = null

    @SuppressLint("MissingPermission")
    fun scan(protocol: NodeProtocol): Flow<BleDiscoveredDevice> = callbackFlow {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // bluetoothLeScanner is null while Bluetooth is off, so both nulls lead to the same error.
        val scanner = adapter?.bluetoothLeScanner
        if (adapter == null || scanner == null) {
            close(IllegalStateException("Bluetooth is turned off"))
            return@callbackFlow
        }

        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val bluetoothDevice = result.device
                // The name in the advert is preferred, with the device's cached name as the
                // fallback; both can be null.
                val name = result.scanRecord?.deviceName ?: bluetoothDevice.name
                // APRS scans are unfiltered: only keep devices advertising the KISS
                // service or carrying a known KISS radio name.
                if (protocol == NodeProtocol.APRS &&
                    (result.scanRecord?.serviceUuids?.contains(KISS_SERVICE) != true) &&
                    !KissBleRadios.isKnownName(name)
                ) return
                // trySend does not suspend, so a result is dropped if the channel is full or
                // already closed.
                trySend(
                    BleDiscoveredDevice(
                        address = bluetoothDevice.address,
                        name = name,
                        rssi = result.rssi,
                    )
                )
            }
        }
        callback = scanCallback
        val service = when (protocol) {
            NodeProtocol.MESHTASTIC -> MESHTASTIC_SERVICE
            NodeProtocol.MESHCORE -> MESHCORE_SERVICE
            // APRS scans without a filter and decides in the callback
            // (service UUID or known device name).
            NodeProtocol.APRS -> KISS_SERVICE
        }

        // An empty filter list reports every advertiser; otherwise only devices advertising the
        // chosen service UUID reach the callback.
        scanner.startScan(
            if (protocol == NodeProtocol.APRS) emptyList()
            else listOf(ScanFilter.Builder().setServiceUuid(service).build()),
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build(),
            scanCallback,
        )

        // callbackFlow requires awaitClose; without it the builder would return and the flow would
        // close at once.
        awaitClose {
            scanner.stopScan(scanCallback)
        }
    }

    /**
     * Scans for Ramble multi-node devices by their service UUID, reporting the
     * name, BLE address and RSSI, plus the parsed advert when manufacturer data
     * is present.
     */
    @SuppressLint("MissingPermission")
    fun scanMultiNode(): Flow<BleDiscoveredDevice> = callbackFlow {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val scanner = adapter?.bluetoothLeScanner
        if (adapter == null || scanner == null) {
            close(IllegalStateException("Bluetooth is turned off"))
            return@callbackFlow
        }
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val advert = result.scanRecord
                    ?.getManufacturerSpecificData(0xFFFF)
                    ?.let { body ->
                        // Re-prepend the 0xFFFF company id that Android strips off.
                        chat.ramble.connection.ble.MultiNodeBle
                            .parseAdvert(byteArrayOf(0xFF.toByte(), 0xFF.toByte()) + body)
                    }
                // advert stays null when the scan record has no manufacturer data for that company
                // id.
                trySend(
                    BleDiscoveredDevice(
                        address = result.device.address,
                        name = result.scanRecord?.deviceName ?: result.device.name,
                        rssi = result.rssi,
                        multiNode = advert,
                    )
                )
            }
        }
        // Only the service UUID filters this scan, so devices are reported whether or not their
        // advert parses.
        scanner.startScan(
            listOf(
                ScanFilter.Builder()
                    .setServiceUuid(android.os.ParcelUuid.fromString("52ad0001-7ee7-4658-8565-5bf98418bf9d"))
                    .build(),
            ),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback,
        )
        // This callback is never stored in the callback field, so this scan ends only when its
        // collector cancels.
        awaitClose { scanner.stopScan(scanCallback) }
    }

    @SuppressLint("MissingPermission")
    suspend fun stop() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        callback?.let { adapter?.bluetoothLeScanner?.stopScan(it) }
        callback = null
    }
}
