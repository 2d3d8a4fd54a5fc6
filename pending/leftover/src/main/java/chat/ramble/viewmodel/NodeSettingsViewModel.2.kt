/*
 * Holds the state behind a node settings screen: the node's id, the NodeManager and the
 * repositories it works through, and StateFlows for the node's connection, channels, identities,
 * retry policy, clock, position and save progress. Every field except the radio override triple is
 * lateinit, so each must be assigned before it is first read, or Kotlin throws
 * UninitializedPropertyAccessException. Writable state is kept as private MutableStateFlow fields
 * prefixed with an underscore, each paired with a read-only StateFlow field of the same name.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.AprsIdentities
import chat.ramble.connection.ConnectionSlot
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ConnectionState
import chat.ramble.domain.model.Identity
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.Network
import chat.ramble.domain.model.Node
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ChannelAssignmentRepository
import chat.ramble.domain.repository.ChannelRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.IdentityRepository
import chat.ramble.domain.repository.NetworkChannelRepository
import chat.ramble.domain.repository.NetworkRepository
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.protocol.meshcore.MeshCoreAutoAdd
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import kotlin.Lazy
import kotlin.Triple
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Extends BaseViewModel with a no-argument constructor, so every dependency must be set through
 * the lateinit fields below.
 */
class NodeSettingsViewModel : BaseViewModel() {
    // Radio parameters held back until they can be applied to the node.
    private var pendingRadioOverrides: Triple<Int, Int, Int>? = null
}
