/*
 * Runs the radio and database steps of NodeManager.applyNetworkMeshtastic as one suspendable
 * block, in order. It writes the captured config section and, when requested, a device role
 * override. It then links the node to the network. If the network has a public channel, it pushes
 * that channel to a slot and records it in the channel, assignment and network-channel
 * repositories. It ends by marking the radio takeover acknowledged. A throw at any step skips all
 * later steps, and radio writes already sent are not undone.
 */
package chat.ramble.connection

import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.protocol.meshtastic.MeshtasticProtocol
import kotlin.jvm.internal.Ref

/** [NodeManager.applyNetworkMeshtastic] */
internal class ApplyNetworkMeshtasticBlock(
    private val proto: MeshtasticProtocol,
    private val newSection: Ref.ObjectRef<ByteArray>,
    private val roleChanges: Boolean,
    private val currentDevice: ByteArray,
    private val role: Int?,
    private val manager: NodeManager,
    private val node: Node,
    private val network: Network,
    private val raw: DeviceConfigSerializer.RawDeviceConfig,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // newSection.element is read at call time, so a value stored into the shared Ref after
        // this object was built is the one that gets sent.
        proto.applyConfigSection(5, newSection.element)
        if (roleChanges) {
            // role!! throws if roleChanges is true while role is null, so the two must be set
            // together.
            proto.applyConfigSection(
                0,
                DeviceConfigSerializer.buildDeviceRoleOverride(currentDevice, role!!),
            )
        }
        manager.associateNetwork(node.id, network.id)
        if (network.hasPublicChannel) {
            // A network with hasPublicChannel must also carry publicChannelPsk, or this throws
            // after the radio writes above have already gone out.
            val psk = network.publicChannelPsk!!
            val slotOccupant = raw.channels[0]?.let { DeviceConfigSerializer.readChannelNameAndPsk(it) }
            // Slot 0 already holds the unnamed public channel with the same key.
            val slotIsPublic = slotOccupant?.let { (name, p) ->
                name.isEmpty() && p?.contentEquals(psk) == true
            } ?: false
            // Example: publicChannelSlotIndex is 2 and slot 0 holds an unnamed channel with equal
            // key bytes, so the channel is written to slot 0; otherwise it goes to slot 2. A
            // missing slot-0 channel or a null key counts as not public.
            val finalSlotIndex = if (slotIsPublic) 0 else network.publicChannelSlotIndex
            proto.sendSetChannel(
                index = finalSlotIndex,
                name = network.publicChannelName,
                psk = psk,
            )
            // Stores 0 as the slot index so the network's record matches the slot actually
            // written.
            if (slotIsPublic && network.publicChannelSlotIndex != 0) {
                manager.networkRepository.setPublicChannelSlotIndex(network.id, 0)
            }
            val channel = manager.channelRepository.findOrCreate(
                protocol = NodeProtocol.MESHTASTIC,
                name = network.publicChannelName,
                psk = psk,
            )
            // The id is derived from node and slot, so running this again for the same slot
            // replaces that assignment instead of adding another.
            manager.channelAssignmentRepository.upsert(
                ChannelAssignment(
                    id = ChannelAssignment.idFor(node.id, finalSlotIndex),
                    nodeId = node.id,
                    channelId = channel.id,
                    slotIndex = finalSlotIndex,
                ),
            )
            manager.networkChannelRepository.findOrCreate(
                networkId = network.id,
                channelId = channel.id,
            )
        }
        if (!node.radioTakeoverAcknowledged) {
            manager.nodeRepository.setRadioTakeoverAcknowledged(node.id, true)
        }
    }
}
