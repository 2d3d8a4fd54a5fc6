package chat.ramble.connection.ble

/**
 * A BLE peripheral seen during a scan.
 *
 * [multiNode] is set when the advert carried multi-node data.
 */
data class BleDiscoveredDevice(
  val address: String,
  val name: String?,
  val rssi: Int,
  val multiNode: MultiNodeAdvert? = null,
)
