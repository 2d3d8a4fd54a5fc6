/*
 * Supplies a connection's stored app channels through a single suspending load call.
 */
package chat.ramble.connection.multinode

/**
 * Where the app channels for a connection are loaded from.
 */
interface AppChannelStore {
    suspend fun load(): List<AppChannel>
}
