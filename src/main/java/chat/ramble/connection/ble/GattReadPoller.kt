/*
 * While the transport reports connected, queues a GATT read every five seconds.
 */
package chat.ramble.connection.ble

import kotlinx.coroutines.delay

internal suspend fun BleTransport.pollGattReads() {
    while (_isConnected) {
        delay(5000L)
        gattQueue.trySend(BleTransport.GattOp.Read)
    }
}
