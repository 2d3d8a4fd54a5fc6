/*
 * When invoked, it writes the captured byte section through proto.applyConfigSection with index 5
 * and does nothing else.
 */
package chat.ramble.connection

import chat.ramble.protocol.meshtastic.MeshtasticProtocol

internal class ApplyOkToMqttBlock(
    private val proto: MeshtasticProtocol,
    private val section: ByteArray,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        proto.applyConfigSection(5, section)
    }
}
