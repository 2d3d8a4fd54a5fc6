/*
 * Gives an AppChannelStore whose every load call returns an empty list.
 */
package chat.ramble.connection.multinode

/** A store that holds no channels. */
object EmptyAppChannelStore : AppChannelStore {
    override suspend fun load(): List<AppChannel> = emptyList()
}
