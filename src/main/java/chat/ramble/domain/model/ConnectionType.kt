/*
 * Enumerates the four transport kinds a connection can be made over.
 */
package chat.ramble.domain.model

enum class ConnectionType {
    BLE, TCP, SERIAL, MULTINODE
}
