/*
 * Immutable value holding a device's id, name and driver strings, compared by value.
 */
package chat.ramble.connection.serial

data class UsbSerialDeviceInfo(
    val id: String,
    val name: String,
    val driver: String
)
