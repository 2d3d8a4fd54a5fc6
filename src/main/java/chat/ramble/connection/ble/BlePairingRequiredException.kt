package chat.ramble.connection.ble

/**
 * Signals that the BLE device needs to be paired again.
 */
class BlePairingRequiredException(message: String) : Exception(message)
