/*
 * A suspend progress callback that takes the completed and total counts and ignores both.
 */
package chat.ramble.connection

/** [NodeManager.applyNetworkMeshtastic] */
internal class IgnoreFetchProgress : suspend (Int, Int) -> Unit {
    override suspend fun invoke(completed: Int, total: Int) {}
}
