/*
 * Holds the state and actions behind one contact's detail screen. Read-only StateFlows and values
 * have private setters, so only this class assigns them. The actions share contactId, the
 * repositories and nodeManager. These are lateinit, so they must be assigned before any action
 * runs; an earlier read throws UninitializedPropertyAccessException. Device actions first resolve
 * the preferred route, then look up a protocol by the route's second element and use its meshcore
 * member, ending silently when any step yields null.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.DeviceMetricsSample
import chat.ramble.domain.model.EnvSeries
import chat.ramble.domain.model.HopDistributionBucket
import chat.ramble.domain.model.MeshCoreDmRetryPolicy
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketDayCount
import chat.ramble.domain.model.PacketSummary
import chat.ramble.domain.model.PinType
import chat.ramble.domain.model.PositionSample
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.model.packetHistoryStartMs
import chat.ramble.domain.relay.RelayCountBubble
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.ContactPinRepository
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.protocol.aprs.DigipeaterRole
import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class ContactDetailViewModel : BaseViewModel() {
    /**
     * When this is set, the path, mute, retry-policy and reset actions return before doing
     * anything; savePins does not check it.
     */
    private var unknownRepeater: UnknownRepeaterRef? = null

    /**
     * The flow is built only on the first read of digipeaterRole, and that read uses contactId, so
     * contactId must already be assigned. The flow starts at OFF and stays there if no SDK
     * instance exists yet. Because lazy runs once, the listener is registered only once per view
     * model.
     */
    private val digipeaterRoleDelegate = lazy {
        MutableStateFlow(DigipeaterRole.OFF).also { flow ->
            RambleSdk.getInstance()?.let { sdk ->
                flow.value = sdk.getDigipeaterRole(contactId)
            }
            RambleSdk.registerDigipeaterRoleListener {
                // Each callback re-reads the role for this contact and falls back to OFF if the
                // SDK instance is gone by then.
                flow.value = RambleSdk.getInstance()?.getDigipeaterRole(contactId) ?: DigipeaterRole.OFF
            }
        }
    }

    val digipeaterRole: StateFlow<DigipeaterRole> by digipeaterRoleDelegate
}
