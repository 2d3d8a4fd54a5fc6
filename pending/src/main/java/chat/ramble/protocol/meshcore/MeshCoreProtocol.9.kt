/*
 * Matches a MeshCore node's replies to the commands written to it and turns them into message send
 * states, delivery tracking and published node settings. Each written command is queued as a
 * pending send, and most replies (Sent, Ok, Err, private key, disabled, self info) consume the
 * oldest entry, so commands must be queued in exactly the order they are written. A Sent for a
 * direct message records its expected ack so a later delivery can be tied back to the message, its
 * outbound path and its retry. Node settings such as auto-add, the default flood scope, a full
 * contact table and key import or export support are exposed as state flows. Failures that affect
 * a message are also emitted as non-fatal protocol events.
 */
package chat.ramble.protocol.meshcore

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.SendState
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.MessageRepository
import chat.ramble.protocol.meshtastic.ProtocolEvent
import chat.ramble.util.currentTimeMs
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Not thread-confined by itself: the queue and maps are plain collections, so events for one
 * instance should be handled one at a time.
 */
class MeshCoreProtocol(
    private val nodeId: String,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val debugLog: DebugLogManager,
) {
    private companion object

    /**
     * Created with no replay and no buffer, so emit suspends until every current collector has
     * taken the event, and an event emitted with no collector is dropped.
     */
    private val _events = MutableSharedFlow<ProtocolEvent>()

    /**
     * Null until the node reports its auto-add configuration; afterwards holds the decoded bitmask
     * and max hops.
     */
    private val _autoAdd = MutableStateFlow<MeshCoreAutoAdd?>(null)

    /**
     * Set true when a command without a message is rejected with TABLE_FULL, and set back to false
     * when a contact upsert is accepted.
     */
    private val _contactsFull = MutableStateFlow(false)

    /**
     * Only meaningful once the known flag is set, since null is both the initial value and a value
     * a report can store.
     */
    private val _defaultScopeName = MutableStateFlow<String?>(null)

    /**
     * Becomes true on the first default flood scope report and never goes back to false here.
     */
    private val _defaultScopeKnown = MutableStateFlow(false)

    /**
     * Used here only to label debug log lines.
     */
    private var myDeviceName: String = ""

    /**
     * Whether this device private key can be imported over the live link.
     * Flips false if the firmware answers the identity command with a
     * disabled response (firmware built without private key import).
     */
    private val _privateKeyImportSupported = MutableStateFlow(true)

    /**
     * Whether this device private key can be exported over the live link. It
     * stays true until the firmware actually answers an export: a private key
     * reply keeps it true, a disabled response flips it false.
     */
    private val _privateKeyExportSupported = MutableStateFlow(true)

    /** Stable identifier for the node the current link points at. */
    @Volatile
    private var cachedNetworkId: String? = null

    /** Commands written to the node that still await their reply, in
     *  submission order. */
    private val pendingSends = ArrayDeque<PendingSend>()

    /** Message id and send time of a direct message, keyed by its expected ack. */
    private val pendingDeliveries = mutableMapOf<Int, Pair<String, Long>>()

    /** Retry state of direct messages, keyed by message id. */
    internal val dmRetries = mutableMapOf<String, DmRetry>()

    /** Contact and lower-cased outbound path of a direct send, keyed by its
     *  expected ack. */
    private val pendingDirectRoutes = mutableMapOf<Int, Pair<String, List<String>>>()

    /** Why the node refused the last contact add; used as the failure reason
     *  of the direct message that needed it. */
    private var contactAddFailure: String? = null

    /** In-flight path discovery; cleared when the node refuses it. */
    private var pendingPathDiscovery: PendingPathDiscovery? = null

    /** In-flight regions query, sent as [PendingSend.Kind.ANON_REQ]. Its tag
     *  is the expected ack of the node's Sent reply. */
    private var pendingRegionsQuery: PendingRegionsQuery? = null

    /**
     * Cleared whenever the node rejects a command that carries no message id.
     */
    private var lastAppliedScope: AppliedScope? = null

    /** Handles one event from the node once the handshake is done: drained
     *  messages, contact entries, send acknowledgements, errors and replies to
     *  control and identity commands. */
    private suspend fun handleReadyPhase(event: MeshCorePacketParser.Event) {
        // Sent, Ok and Err always pop the queue head, while default scope, auto-add, private key,
        // disabled and self info replies pop it only when the head has the matching kind.
        when (event) {
            is MeshCorePacketParser.Event.ContactMessage,
            is MeshCorePacketParser.Event.ChannelMessage,
            is MeshCorePacketParser.Event.ChannelDataIgnored,
            is MeshCorePacketParser.Event.NoMoreMessages -> handleDrainedMessage(event)

            is MeshCorePacketParser.Event.ContactsStart,
            is MeshCorePacketParser.Event.EndOfContacts -> Unit

            is MeshCorePacketParser.Event.ContactEntry ->
                upsertContactAndEmit(event.contact, event.outboundPath, event.outboundPathHashMode)

            is MeshCorePacketParser.Event.Sent -> {
                // A Sent with nothing queued is ignored rather than applied to a later command.
                val send = pendingSends.removeFirstOrNull() ?: return
                if (send.kind == PendingSend.Kind.ANON_REQ) {
                    val query = pendingRegionsQuery
                    // Only the first Sent fills the tag, so a later reply cannot repoint a query
                    // that is already tagged.
                    if (query != null && query.tag == null) {
                        pendingRegionsQuery = query.copy(tag = event.expectedAck)
                    }
                    return
                }
                if (send.kind == PendingSend.Kind.PATH_DISCOVERY) return
                // Sends without a message id, or whose message is gone from the repository, need
                // nothing further.
                val messageId = send.messageId ?: return
                val message = messageRepository.getById(messageId) ?: return
                // Only SENDING moves to SENT, so a late reply never pulls back a message that has
                // already reached another state.
                if (message.sendState != SendState.SENDING) {
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                        "Send-ack: ${messageId.takeLast(20)} keep ${message.sendState} " +
                            "(Sent expectedAck=${event.expectedAck})"
                    )
                } else {
                    messageRepository.updateSendState(messageId, SendState.SENT, message.relays, null, null)
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                        "Send-ack: ${messageId.takeLast(20)} SENDING \u2192 SENT " +
                            "(Sent expectedAck=${event.expectedAck})"
                    )
                }
                if (send.kind == PendingSend.Kind.CONTACT_DM) {
                    // A flooded DM records the scope it went out under; a direct one has none.
                    val dmContactId = message.dmContactId
                    // A nonzero route flag marks a flooded send, which is stamped with the
                    // effective scope for the contact's region; a direct send, or one without a
                    // contact, stores null.
                    val scope = if (event.routeFlag != 0 && dmContactId != null) {
                        effectiveScope(dmRegionFor(dmContactId))
                    } else {
                        null
                    }
                    messageRepository.updateMeshcoreScope(messageId, scope)
                }
                // An expected ack of 0 cannot be matched later, so no delivery tracking is set up
                // for it.
                if (send.kind == PendingSend.Kind.CONTACT_DM && event.expectedAck != 0) {
                    // Stale entries are swept before the new ack is added.
                    sweepPendingDeliveries()
                    pendingDeliveries[event.expectedAck] = Pair(messageId, currentTimeMs())
                    val contactId = message.dmContactId
                    val networkId = cachedNetworkId
                    // A stored outbound path is recorded only for direct sends (route flag 0), and
                    // only when both a contact and a current network id are known.
                    val path = if (event.routeFlag == 0 && contactId != null && networkId != null) {
                        contactRepository.getPresence(contactId, networkId)?.outboundPath
                    } else {
                        null
                    }
                    // Route entries whose ack is no longer pending delivery are dropped, so this
                    // map never holds more acks than the delivery map.
                    pendingDirectRoutes.keys.retainAll(pendingDeliveries.keys)
                    // A null or empty path records no route, since there would be no hops to
                    // attribute.
                    if (contactId != null && !path.isNullOrEmpty()) {
                        pendingDirectRoutes[event.expectedAck] =
                            contactId to path.map { it.lowercase(Locale.ROOT) }
                    }
                    // Hands the waiting retry the node's estimated timeout and whether the send
                    // was flooded, for example 8000 to true for a flooded send.
                    dmRetries[messageId]?.sent?.complete(event.estTimeoutMs to (event.routeFlag != 0))
                }
            }

            is MeshCorePacketParser.Event.BinaryResponse -> handleBinaryResponse(event)

            is MeshCorePacketParser.Event.DefaultFloodScope -> {
                // An unsolicited scope report must not consume another command's entry, yet its
                // value is still applied.
                if (pendingSends.firstOrNull()?.kind == PendingSend.Kind.CONTROL_DEFAULT_SCOPE) {
                    pendingSends.removeFirst()
                }
                _defaultScopeName.value = event.name
                _defaultScopeKnown.value = true
            }

            is MeshCorePacketParser.Event.AutoAddConfig -> {
                // Same head check as for the default scope: the entry is popped only for a
                // matching control command.
                if (pendingSends.firstOrNull()?.kind == PendingSend.Kind.CONTROL_AUTO_ADD) {
                    pendingSends.removeFirst()
                }
                _autoAdd.value = MeshCoreAutoAdd.fromWire(event.bitmask, event.maxHops)
                debugLog.log(
                    nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                    "AutoAdd: bitmask=0x${event.bitmask.toString(16)} maxHops=${event.maxHops}"
                )
            }

            is MeshCorePacketParser.Event.Ok -> {
                // An Ok with an empty queue is ignored.
                val send = pendingSends.removeFirstOrNull() ?: return
                send.completion?.complete(true)
                // An accepted import or identity command completes without key bytes and touches
                // no message.
                if (send.kind == PendingSend.Kind.CONTROL_IDENTITY) {
                    send.identityCompletion?.complete(MeshCoreIdentityOutcome.Ok())
                    return
                }
                // An accepted upsert proves the contact table had room, so the full flag is
                // cleared.
                if (send.kind == PendingSend.Kind.CONTACT_UPSERT) {
                    _contactsFull.value = false
                }
                val messageId = send.messageId ?: return
                val message = messageRepository.getById(messageId) ?: return
                if (message.sendState != SendState.SENDING) {
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                        "Send-ack: ${messageId.takeLast(20)} keep ${message.sendState} (Ok)"
                    )
                } else {
                    messageRepository.updateSendState(messageId, SendState.SENT, message.relays, null, null)
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                        "Send-ack: ${messageId.takeLast(20)} SENDING \u2192 SENT (Ok)"
                    )
                }
            }

            is MeshCorePacketParser.Event.Err -> {
                // The head is popped even when it may be null; a null send still reaches the
                // generic error event at the end.
                val send = pendingSends.removeFirstOrNull()
                send?.completion?.complete(false)
                // Identity, key export and self info rejections go only to their waiter, with the
                // decoded error code, and never fail a message.
                if (send != null && (send.kind == PendingSend.Kind.CONTROL_IDENTITY ||
                        send.kind == PendingSend.Kind.CONTROL_EXPORT_KEY ||
                        send.kind == PendingSend.Kind.CONTROL_SELF_INFO)
                ) {
                    send.identityCompletion?.complete(
                        MeshCoreIdentityOutcome.Rejected(MeshCoreErrorCode.fromWire(event.errorCode))
                    )
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "Identity command rejected (${send.kind}): ${meshCoreErrorText(event.errorCode)}"
                    )
                    return
                }
                // A refused regions query is simply dropped so no later Sent is taken as its
                // reply.
                if (send?.kind == PendingSend.Kind.ANON_REQ) {
                    pendingRegionsQuery = null
                    return
                }
                // Discovery is cleared before logging, so the log shows the contact that was
                // refused.
                if (send?.kind == PendingSend.Kind.PATH_DISCOVERY) {
                    val discovery = pendingPathDiscovery
                    pendingPathDiscovery = null
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "Path discovery: refused (${meshCoreErrorText(event.errorCode)}) " +
                            "contact=${discovery?.contactHex}"
                    )
                    return
                }
                val errorText = meshCoreErrorText(event.errorCode)
                // A rejected command without a message cannot fail a message, so it only updates
                // the scope, table-full and contact-add state.
                if (send != null && send.messageId == null) {
                    // A rejected command that carries no message.
                    lastAppliedScope = null
                    if (event.errorCode == MeshCoreErrorCode.TABLE_FULL.wire) {
                        _contactsFull.value = true
                    }
                    if (send.kind == PendingSend.Kind.CONTACT_UPSERT) {
                        // Stored so that the direct message resent after this add can fail with a
                        // readable cause instead of the raw error.
                        contactAddFailure = if (event.errorCode == MeshCoreErrorCode.TABLE_FULL.wire) {
                            "the contact list of the node is full"
                        } else {
                            "the node would not add this contact ($errorText)"
                        }
                    }
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "Command rejected (${send.kind}): $errorText [err ${event.errorCode}]"
                    )
                    return
                }
                // NOT_FOUND on a direct message that still has recovery data first tries the
                // contact recovery; if that returns false, the message fails below.
                if (event.errorCode == MeshCoreErrorCode.NOT_FOUND.wire &&
                    send != null && send.dmRecovery != null
                ) {
                    if (recoverDmToUnknownContact(send)) return
                }
                // A DM already resent after adding its contact fails with the add's reason.
                val afterRetry = send != null &&
                    send.kind == PendingSend.Kind.CONTACT_DM && send.dmRecovery == null
                // For example, if the add failed with TABLE_FULL, the resend fails with "the
                // contact list of the node is full" instead of the resend's own error text.
                val reason = contactAddFailure?.takeIf { afterRetry } ?: errorText
                // The stored reason is used once, so a later unrelated failure does not inherit
                // it.
                if (afterRetry) {
                    contactAddFailure = null
                }
                val messageId = send?.messageId
                if (messageId != null) {
                    markSendFailed(messageId, reason)
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.EVENT,
                        "Send-ack: ${messageId.takeLast(20)} \u2192 FAILED ($reason)" +
                            if (afterRetry) " [after add-contact retry]" else ""
                    )
                }
                // Emitted for every rejection that reaches this point, including one with no
                // queued send.
                _events.emit(ProtocolEvent.Error("MeshCore error ${event.errorCode}: $reason", isFatal = false))
            }

            is MeshCorePacketParser.Event.PrivateKey -> {
                // A private key arriving when no export is at the head is logged and left
                // unqueued, so it cannot be matched to another command.
                if (pendingSends.firstOrNull()?.kind != PendingSend.Kind.CONTROL_EXPORT_KEY) {
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "Unsolicited RESP_CODE_PRIVATE_KEY, ignored"
                    )
                    return
                }
                val send = pendingSends.removeFirst()
                val privateKey = event.privateKey
                // Only 64 bytes count as a key; any other length completes the export as rejected
                // with ILLEGAL_ARGUMENT, and the support flag is left as it was.
                if (privateKey.size == 64) {
                    _privateKeyExportSupported.value = true
                    send.identityCompletion?.complete(MeshCoreIdentityOutcome.Ok(privateKey))
                } else {
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "RESP_CODE_PRIVATE_KEY carried ${privateKey.size} bytes, expected 64"
                    )
                    send.identityCompletion?.complete(
                        MeshCoreIdentityOutcome.Rejected(MeshCoreErrorCode.ILLEGAL_ARGUMENT)
                    )
                }
            }

            is MeshCorePacketParser.Event.Disabled -> {
                val kind = pendingSends.firstOrNull()?.kind
                // Disabled is only meaningful as an answer to key export or identity import;
                // otherwise nothing is popped.
                if (kind != PendingSend.Kind.CONTROL_EXPORT_KEY && kind != PendingSend.Kind.CONTROL_IDENTITY) {
                    debugLog.log(
                        nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                        "Unsolicited RESP_CODE_DISABLED, ignored"
                    )
                    return
                }
                val send = pendingSends.removeFirst()
                // The head's kind picks which support flag turns false, and that flag stays false
                // on this instance.
                if (kind == PendingSend.Kind.CONTROL_EXPORT_KEY) {
                    _privateKeyExportSupported.value = false
                } else {
                    _privateKeyImportSupported.value = false
                }
                debugLog.log(
                    nodeId, myDeviceName, DebugLogEntry.Direction.IN,
                    "Firmware built without this command ($kind)"
                )
                send.identityCompletion?.complete(MeshCoreIdentityOutcome.Disabled)
            }

            is MeshCorePacketParser.Event.SelfInfo -> {
                // Self info that no self info command is waiting for is dropped without popping or
                // logging.
                if (pendingSends.firstOrNull()?.kind != PendingSend.Kind.CONTROL_SELF_INFO) return
                val send = pendingSends.removeFirst()
                // The self info is applied before the waiter is completed, so the waiting caller
                // resumes after it has been applied.
                applySelfInfo(event)
                send.identityCompletion?.complete(MeshCoreIdentityOutcome.Ok())
            }

            else -> Unit
        }
    }
}
