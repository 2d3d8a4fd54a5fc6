/*
 * Invoked with an optional Throwable, it clears the transport's pending connect continuation and
 * tears down any GATT handle, disconnecting before closing.
 */
package chat.ramble.connection.ble

internal class ConnectCleanup(
    private val transport: BleTransport,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        transport.connectContinuation = null
        transport.gatt?.disconnect()
        transport.gatt?.close()
        transport.gatt = null
    }
}
