/*
 * A suspend callback that takes a type field and a value and ignores both.
 */
package chat.ramble.connection

/** [NodeManager.applyNetworkMeshtastic] */
internal class ApplyNetworkMeshtasticRawLambda : suspend (Int, Int) -> Unit {
    override suspend fun invoke(typeField: Int, value: Int) {}
}
