/*
 * Supplies an always-empty channel list wherever an AppChannelStore is required.
 */
package chat.ramble.connection.multinode

/** Channel store that holds no channels. */
object EmptyAppChannelStore : AppChannelStore {
    override suspend fun load(): List<AppChannel> = emptyList()
}
