/*
 * Holds the side-effect actions of a contact detail screen: saving outbound paths, sending
 * path-test traces, tracking their status, purging data and removing the contact. The lateinit
 * fields must be assigned before any action or flow runs; otherwise Kotlin throws
 * UninitializedPropertyAccessException. Saved paths go through setOutboundPath, except for APRS
 * contacts, which go through persistAprsOutbound on the AppStateRepository. Traces run on the node
 * manager's app scope and report back on the main thread. Test status is kept per statusKey in
 * activeTests and _testStatuses.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactRole
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.PathDirection
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.PathFlowTraceRoute
import chat.ramble.domain.relay.TracePlan
import chat.ramble.domain.repository.AppStateRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.connection.NodeManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Side-effect actions: persisting paths, running tests, traces, purge/delete. */
class ContactDetailViewModel : BaseViewModel() {
    /** Set when this screen shows an unknown repeater; purge and removal are skipped then. */
    internal var unknownRepeater: UnknownRepeaterRef? = null

    /** In-flight path tests: statusKey → placeholder id. */
    internal val activeTests = MutableStateFlow<Map<String, String>>(emptyMap())
}
