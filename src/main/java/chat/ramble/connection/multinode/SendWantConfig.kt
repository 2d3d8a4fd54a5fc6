/*
 * Answers a config request with a fixed, ordered frame sequence: node number, a frame with the
 * firmware string, one channel frame per slot, four config sections, own node info, then
 * completion tagged with configId; events attach only after that.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnChannel
import chat.ramble.protocol.multinode.RmnSlot

/** Push the whole configuration dump, then attach to events. */
internal suspend fun MeshtasticSlotBridge.sendWantConfig(
    channelSlots: Int,
    s: RmnSlot,
    region: Int,
    configId: Long,
    nodeNum: Long,
    fw: String,
    channels: List<RmnChannel>,
) {
    emit(fromRadio(3) { writeTag(1, 0); writeVarint(nodeNum) })
    emit(
        fromRadio(13) {
            str(1, "2.8.0.rmn-$fw")
            writeTag(11, 0); writeVarint(1L)
        },
    )
    // Emits exactly channelSlots frames, for indexes 0 to channelSlots-1, however many channels
    // are supplied.
    for (i in 0 until channelSlots) {
        emit(fromRadio(10) { channel(i, channels) })
    }
    emit(configFrame(1, deviceConfig(s)))
    emit(configFrame(2, positionConfig(s)))
    emit(configFrame(6, loraConfig(s, region)))
    emit(configFrame(8, securityConfig(s, null)))
    emit(fromRadio(4) { ownNodeInfo(s) })
    emit(configComplete(configId))
    attachEvents()
}
