package chat.ramble.connection.ble

/**
 * Resolved BLE GATT wiring: the service UUID and the characteristic UUIDs used for writing and
 * for notifications.
 */
data class BleGattProfile(
  val service: String,
  val write: String,
  val notify: String,
)
