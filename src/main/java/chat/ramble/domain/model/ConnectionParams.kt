/*
 * Describes how to reach a device over BLE, TCP, serial or a multi-node link, as serializable
 * variants of one sealed type that callers can match exhaustively.
 */
package chat.ramble.domain.model

import kotlinx.serialization.Serializable

@Serializable
sealed class ConnectionParams {
    @Serializable
    data class Ble(val deviceAddress: String, val deviceName: String) : ConnectionParams()

    @Serializable
    data class Tcp(val host: String, val port: Int) : ConnectionParams()

    @Serializable
    data class Serial(
        val devicePath: String,
        val baudRate: Int = 115200,
    ) : ConnectionParams()

    @Serializable
    data class MultiNode(
        val deviceId: String,
        val slotUid: String,
        val link: MultiNodeLink,
    ) : ConnectionParams() {
        // Both ids are stored as hexadecimal strings
        val slotUidLong: ULong get() = slotUid.toULong(16)
        /**
         * Has no backing field, so it is parsed on every read and never serialized; "ff" gives
         * 255, while non-hex text throws NumberFormatException.
         */
        val deviceIdLong: ULong get() = deviceId.toULong(16)
    }
}
