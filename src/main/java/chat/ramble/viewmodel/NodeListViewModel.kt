/*
 * Backs a node-list screen: it runs Bluetooth LE and mDNS discovery for a chosen protocol,
 * publishes what they find as lists in StateFlows, and forwards add, connect, disconnect and
 * remove requests to NodeManager. Each discovery runs in its own coroutine job held in a field, so
 * starting it again cancels the previous run first. Two BLE scans can run side by side: one feeds
 * the discovered list and the other feeds the nearby list, each with its own rules for duplicates.
 * Failures from the main BLE scan and from adding a node go to one shared error message.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.connection.ble.BleDiscoveredDevice
import chat.ramble.connection.ble.BleScanner
import chat.ramble.connection.tcp.MdnsDiscovery
import chat.ramble.connection.tcp.MdnsServiceInfo
import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.ConnectionType
import chat.ramble.domain.model.NodeProtocol
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NodeListViewModel(
    private val nodeManager: NodeManager,
    private val bleScanner: BleScanner,
    private val mdnsDiscovery: MdnsDiscovery,
) : BaseViewModel() {

    /**
     * Passed straight through from NodeManager, so connect, disconnect and remove results show up
     * here rather than as return values.
     */
    val slots: StateFlow<List<ConnectionSlot>> = nodeManager.slots

    // Devices found by startBleScanning
    private val _discoveredBle = MutableStateFlow<List<BleDiscoveredDevice>>(emptyList())
    val discoveredBle: StateFlow<List<BleDiscoveredDevice>> = _discoveredBle.asStateFlow()

    /**
     * Kept unique by host and port together, so one host on two ports gives two entries.
     */
    private val _discoveredMdns = MutableStateFlow<List<MdnsServiceInfo>>(emptyList())
    val discoveredMdns: StateFlow<List<MdnsServiceInfo>> = _discoveredMdns.asStateFlow()

    /**
     * Written by a failed main BLE scan and by a failed addNode, and reset only by clearError; the
     * newest failure replaces any earlier message.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Devices found by startNearbyScan
    private val _nearbyBle = MutableStateFlow<List<BleDiscoveredDevice>>(emptyList())
    val nearbyBle: StateFlow<List<BleDiscoveredDevice>> = _nearbyBle.asStateFlow()

    /**
     * Set true when a nearby scan starts; it goes false only through stopNearbyScan or a scan
     * failure.
     */
    private val _nearbyScanning = MutableStateFlow(false)
    val nearbyScanning: StateFlow<Boolean> = _nearbyScanning.asStateFlow()

    /**
     * Kept apart from scanJob so stopping one BLE scan leaves the other running.
     */
    private var nearbyJob: Job? = null

    private var scanJob: Job? = null
    private var mdnsJob: Job? = null

    fun startBleScanning(protocol: NodeProtocol) {
        // The old job is cancelled before the list is emptied, so a late result from the old scan
        // can't repopulate the new list.
        scanJob?.cancel()
        _discoveredBle.value = emptyList()
        scanJob = viewModelScope.launch {
            try {
                // A repeated address keeps its first entry in place; a new one is appended and
                // takeLast caps the list at 50, so the 51st new device pushes out the oldest.
                bleScanner.scan(protocol).collect { device ->
                    _discoveredBle.update { current ->
                        if (current.none { it.address == device.address }) {
                            (current + device).takeLast(MAX_DISCOVERED)
                        } else current
                    }
                }
            } catch (e: Exception) {
                // Rethrown so that cancelling through stopScanning or a restart ends the coroutine
                // without setting an error message.
                if (e is CancellationException) throw e
                _errorMessage.value = e.message ?: "Bluetooth scan failed"
            }
        }
    }

    private companion object {
        const val MAX_DISCOVERED = 50
    }

    /**
     * Unlike startBleScanning, this does not empty its list first, so earlier results stay until
     * stopScanning runs.
     */
    fun startMdnsDiscovery(protocol: NodeProtocol) {
        mdnsJob?.cancel()
        mdnsJob = viewModelScope.launch {
            val mdnsFlow = when (protocol) {
                NodeProtocol.MESHTASTIC -> mdnsDiscovery.discoverMeshtastic()
                NodeProtocol.MESHCORE -> mdnsDiscovery.discoverMeshCore()
                NodeProtocol.APRS -> mdnsDiscovery.discoverKissTnc()
            }
            mdnsFlow.collect { info ->
                _discoveredMdns.update { current ->
                    if (current.none { it.host == info.host && it.port == info.port }) {
                        (current + info).takeLast(MAX_DISCOVERED)
                    } else current
                }
            }
        }
    }

    fun startNearbyScan(protocol: NodeProtocol) {
        nearbyJob?.cancel()
        _nearbyBle.value = emptyList()
        _nearbyScanning.value = true
        nearbyJob = viewModelScope.launch {
            try {
                // A repeat sighting removes the old entry and appends the new one, so the latest
                // sighting moves to the end: [A, B] plus A becomes [B, A]. This list has no size
                // cap.
                bleScanner.scan(protocol).collect { device ->
                    _nearbyBle.update { current ->
                        current.filter { it.address != device.address } + device
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failure only clears the scanning flag; the found devices stay listed and no
                // error message is set.
                _nearbyScanning.value = false
            }
        }
    }

    fun stopNearbyScan() {
        nearbyJob?.cancel()
        nearbyJob = null
        _nearbyScanning.value = false
        // Stopping also empties the nearby list, while a failed scan leaves it filled.
        _nearbyBle.value = emptyList()
    }

    /**
     * Stops only the BLE and mDNS discovery jobs; a nearby scan keeps running.
     */
    fun stopScanning() {
        scanJob?.cancel()
        scanJob = null
        mdnsJob?.cancel()
        mdnsJob = null
        _discoveredBle.value = emptyList()
        _discoveredMdns.value = emptyList()
    }

    fun addNodeTcp(
        protocol: NodeProtocol,
        host: String,
        port: Int,
        bindToNetworkId: String? = null,
    ) {
        viewModelScope.launch {
            // The host string is also used as the node name.
            nodeManager.addNode(
                protocol = protocol,
                connectionType = ConnectionType.TCP,
                params = ConnectionParams.Tcp(host, port),
                displayName = host,
                bindToNetworkId = bindToNetworkId,
            ).onFailure { _errorMessage.value = it.message }
        }
    }

    fun addNodeBle(
        protocol: NodeProtocol,
        device: BleDiscoveredDevice,
        bindToNetworkId: String? = null,
    ) {
        viewModelScope.launch {
            // The node name is always the device address, while deviceName falls back to the
            // address when the device reports no name.
            nodeManager.addNode(
                protocol = protocol,
                connectionType = ConnectionType.BLE,
                params = ConnectionParams.Ble(
                    deviceAddress = device.address,
                    deviceName = device.name ?: device.address,
                ),
                displayName = device.address,
                bindToNetworkId = bindToNetworkId,
            ).onFailure { _errorMessage.value = it.message }
        }
    }

    /**
     * The baud rate is 9600 unless the caller passes another value.
     */
    fun addNodeSerial(
        protocol: NodeProtocol,
        deviceId: String,
        name: String,
        baudRate: Int = 9600,
        bindToNetworkId: String? = null,
    ) {
        viewModelScope.launch {
            nodeManager.addNode(
                protocol = protocol,
                connectionType = ConnectionType.SERIAL,
                params = ConnectionParams.Serial(deviceId, baudRate),
                displayName = name,
                bindToNetworkId = bindToNetworkId,
            ).onFailure { _errorMessage.value = it.message }
        }
    }

    /**
     * Nothing is returned to the caller; the result shows up only through slots.
     */
    fun connect(nodeId: String) {
        viewModelScope.launch { nodeManager.connect(nodeId) }
    }

    fun reconnect(nodeId: String) {
        viewModelScope.launch { nodeManager.reconnect(nodeId) }
    }

    fun disconnect(nodeId: String) {
        // explicit is set to true to mark this as a disconnect the user asked for.
        viewModelScope.launch { nodeManager.disconnect(nodeId, explicit = true) }
    }

    fun removeNode(nodeId: String) {
        viewModelScope.launch { nodeManager.removeNode(nodeId) }
    }

    fun clearError() {
        _errorMessage.value = null
    }
}
