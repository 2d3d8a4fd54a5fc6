/*
 * Routes each protocol event that arrives from a connected node. A first pass writes a one-line
 * summary to the debug log under the node's short name, and a second pass applies the event.
 * Per-node state such as clock offset, battery, channel-utilization history and the syncing flag
 * changes through the node's slot. handleProtocolEvent is not a suspend function, so slower work
 * (config, firmware, identity, notifications, beacons, fatal errors) is launched on the shared
 * scope, and heard packets and activity records go to two channels through non-suspending sends.
 * Incoming messages pass tallying, a mute check, a sync check and an on-screen check before a
 * notification is launched.
 */
package chat.ramble.connection

import chat.ramble.debug.DebugLogEntry
import chat.ramble.debug.DebugLogManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.PacketCategory
import chat.ramble.domain.model.PacketTally
import chat.ramble.domain.repository.NodeRepository
import chat.ramble.notification.ActiveChatTracker
import chat.ramble.notification.AppForegroundTracker
import chat.ramble.protocol.meshtastic.DeviceConfigSerializer
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NodeManager(
    internal val nodeRepository: NodeRepository,
    private val identityReconciler: IdentityReconciler,
    private val scope: CoroutineScope,
    private val debugLog: DebugLogManager,
    private val activeChatTracker: ActiveChatTracker,
    internal val appForegroundTracker: AppForegroundTracker,
    // Authoritative muted-contact set for the incoming-message gate.
    private val mutedContactIds: StateFlow<Set<String>>,
    internal val activityRecordChannel: Channel<ActivityRecord>,
    internal val packetTallyChannel: Channel<HeardTally>,
) {
    /**
     * Carries the event's dedupe key alongside the tally, so whoever drains packetTallyChannel
     * gets both together.
     */
    internal class HeardTally(
        val tally: PacketTally,
        val dedupeKey: String,
    )

    internal fun handleProtocolEvent(nodeId: String, event: ProtocolEvent) {
        /**
         * Falls back to "?" when the node has no slot or the slot's node has no short name.
         */
        val shortName = slotForNode(nodeId)?.node?.shortName ?: "?"
        // One-line debug summary of the incoming event; null skips logging.
        val summary: String? = when (event) {
            is ProtocolEvent.MyInfoReceived -> "MyInfo: ${event.shortName} (${event.hexId})"
            is ProtocolEvent.ContactUpdated -> "Contact: ${event.contact.displayName}"
            is ProtocolEvent.ChannelDiscovered -> "Channel: ${event.name}"
            is ProtocolEvent.MessageReceived -> "Message: ${event.message.body.take(80)}"
            is ProtocolEvent.ReactionReceived -> "Reaction: ${event.reaction.emoji}"
            is ProtocolEvent.HandshakeComplete -> {
                // The syncing flag is cleared at once, before either launched coroutine runs, so
                // messages handled after this event are no longer held back by the sync gate in
                // the MessageReceived branch.
                if (slotForNode(nodeId) != null) {
                    updateSlot(nodeId) { it.copy(isSyncing = false) }
                }
                // This is one of two launches for a handshake: reconciliation starts here, and
                // onHandshakeComplete is launched in the second pass.
                scope.launch { reconcileMeshtasticIdentity(nodeId) }
                "Handshake complete"
            }
            is ProtocolEvent.RadioConfigReceived ->
                "RadioConfig preset=${event.modemPreset} SF${event.spreadFactor} BW${event.bandwidth} CR4/${event.codingRate}"
            is ProtocolEvent.NodeClockReceived ->
                "NodeClock offset=${(event.nodeTimeMs - event.phoneTimeMs) / 1000}s"
            is ProtocolEvent.BatteryReceived -> "Battery:${event.batteryLevel}% ${event.voltage}V"
            is ProtocolEvent.DeviceMetricsReceived -> "DeviceMetrics chUtil=${event.channelUtilization}%"
            is ProtocolEvent.RadioQualityReceived ->
                "RadioQuality noise=${event.noiseFloorDbm ?: "-"}dBm chUtil=${event.channelUtilization ?: "-"}%"
            is ProtocolEvent.ActivityReceived -> "Activity: ${event.record.packetType}"
            is ProtocolEvent.PacketHeard ->
                if (debugLog.enabled.value) "Heard: ${event.category} from ${event.contactId}" else null
            is ProtocolEvent.FirmwareVersionReceived -> "Firmware: ${event.firmwareVersion}"
            is ProtocolEvent.PingAck ->
                "Ping ack reqId=${event.requestId} err=${event.errorCode}" +
                    (if (event.fromSelf) " implicit" else "") + " ${event.roundTripMs}ms"
            is ProtocolEvent.NetworkTestRepeat ->
                "NetworkTest echo reqId=${event.requestId} err=${event.errorCode} relay=${event.relayNodeHex ?: "-"}"
            is ProtocolEvent.MeshCoreRegions ->
                "Regions from=${event.repeaterHex} names=${event.names.joinToString(",").ifEmpty { "-" }}" +
                    (if (event.floodsUnscoped) " +unscoped" else "")
            is ProtocolEvent.MeshBeaconDetected ->
                "MeshBeacon from=${event.senderHexId} region=${event.offerRegion} preset=${event.offerPreset ?: "-"} ch='${event.offerChannelName}'"
            is ProtocolEvent.Error -> "Error: ${event.message}"
        }
        /**
         * Logging runs before any state change and before the early returns below, so events for a
         * node without a slot are still logged.
         */
        if (summary != null) {
            debugLog.log(nodeId, shortName, DebugLogEntry.Direction.IN, summary)
        }

        /**
         * A plain return in these branches leaves handleProtocolEvent entirely; the summary has
         * already been logged by then.
         */
        when (event) {
            is ProtocolEvent.MyInfoReceived -> scope.launch { onMyInfoReceived(nodeId, event) }
            is ProtocolEvent.RadioConfigReceived -> scope.launch { onRadioConfigReceived(nodeId, event) }
            is ProtocolEvent.NodeClockReceived -> {
                if (slotForNode(nodeId) == null) return
                updateSlot(nodeId) {
                    it.copy(
                        nodeClockOffsetMs = event.nodeTimeMs - event.phoneTimeMs,
                        nodeClockCheckedAtMs = event.phoneTimeMs,
                    )
                }
            }
            is ProtocolEvent.BatteryReceived -> {
                if (slotForNode(nodeId) == null) return
                updateSlot(nodeId) { it.copy(batteryLevel = event.batteryLevel, voltage = event.voltage) }
            }
            is ProtocolEvent.FirmwareVersionReceived -> scope.launch { onFirmwareVersionReceived(nodeId, event) }
            is ProtocolEvent.DeviceMetricsReceived -> {
                // The history is copied from this snapshot of the slot, not from the value that
                // updateSlot passes in.
                val slot = slotForNode(nodeId) ?: return
                // Rolling window of the last 30 channel-utilization samples.
                val history = slot.channelUtilization.toMutableList()
                history.add(event.channelUtilization)
                // Example: a full window of 30 samples becomes 31 after the add, and the oldest
                // sample is dropped to return to 30.
                if (history.size > 30) {
                    history.removeFirst()
                }
                // A null battery level or voltage in the metrics keeps the slot's previous value
                // instead of clearing it.
                updateSlot(nodeId) {
                    it.copy(
                        channelUtilization = history,
                        batteryLevel = event.batteryLevel ?: it.batteryLevel,
                        voltage = event.voltage ?: it.voltage,
                    )
                }
                // A negative utilization is still stored in the history above, but it does not
                // trigger onDeviceMetricsReceived.
                if (event.channelUtilization >= 0f) {
                    scope.launch { onDeviceMetricsReceived(nodeId, event) }
                }
            }
            is ProtocolEvent.RadioQualityReceived -> scope.launch { onRadioQualityReceived(nodeId, event) }
            is ProtocolEvent.Error -> {
                // Only errors that are both fatal and not transport errors are escalated; every
                // other error is just logged.
                if (!event.isTransportError && event.isFatal) {
                    scope.launch { onFatalError(nodeId, event) }
                }
            }
            is ProtocolEvent.PacketHeard -> {
                // trySend does not suspend, and if the channel cannot take the item, that tally is
                // dropped.
                packetTallyChannel.trySend(
                    HeardTally(PacketTally(event.contactId, event.category, event.timestampMs), event.dedupeKey)
                )
            }
            is ProtocolEvent.ActivityReceived -> {
                // The activity's SNR is recorded before the record is queued, so it counts even
                // when trySend fails.
                appendSnr(nodeId, event.record.rxSnr)
                activityRecordChannel.trySend(event.record)
            }
            is ProtocolEvent.MessageReceived -> {
                val message = event.message
                // Outgoing messages are not tallied, do not add SNR and never notify.
                if (message.isOutgoing) return
                // Tallying and SNR run before the mute check, so messages from muted contacts
                // still count.
                tallyDecoded(nodeId, message.fromContactId, PacketCategory.MESSAGE, message.timestampMs, message.id)
                appendSnr(nodeId, message.snr)
                // A muted sender takes its own path and returns before the sync check, so it is
                // handled even while syncing.
                if (mutedContactIds.value.contains(message.fromContactId)) {
                    scope.launch { onMutedMessageReceived(message, nodeId) }
                    return
                }
                // No notifications while the node is still syncing its backlog.
                if (slotForNode(nodeId)?.isSyncing == true) return
                // Channel messages key on channelId and direct messages on dmContactId; if both
                // are null, nothing is shown.
                val channelId = message.channelId ?: message.dmContactId ?: return
                // Skip the notification when the chat is already on screen.
                if (appForegroundTracker.isInForeground() && activeChatTracker.activeChatId.value == channelId) {
                    return
                }
                scope.launch { showMessageNotification(message, nodeId) }
            }
            is ProtocolEvent.HandshakeComplete -> scope.launch { onHandshakeComplete(nodeId) }
            is ProtocolEvent.MeshBeaconDetected -> scope.launch { onMeshBeaconDetected(event, nodeId) }
            else -> Unit
        }
    }

    /**
     * Each missing piece (node, non-Meshtastic protocol, protocol handler, cached security
     * section, private key) ends the call silently without reconciling.
     */
    internal suspend fun reconcileMeshtasticIdentity(nodeId: String) {
        val node = nodeRepository.getById(nodeId) ?: return
        if (node.protocol != NodeProtocol.MESHTASTIC) return
        val meshtastic = getProtocol(nodeId)?.meshtastic ?: return
        val securitySection = meshtastic.cachedSecuritySection() ?: return
        // An empty key counts as missing: takeIf turns it into null, and a null public key is
        // still passed on to the candidate.
        val publicKey = DeviceConfigSerializer.readSecurityPublicKey(securitySection)?.takeIf { it.isNotEmpty() }
        // Fall back to the multi-node slot key when the device config carries no private key.
        val privateKey = DeviceConfigSerializer.readSecurityPrivateKey(securitySection)?.takeIf { it.isNotEmpty() }
            ?: multiNodeSlotPrivateKey(node, meshtastic, publicKey)
            ?: return
        // The candidate takes its names from the stored node record, not from the device config.
        val candidate = IdentityCandidate(node.longName, node.shortName, publicKey, privateKey)
        identityReconciler.reconcile(nodeId, candidate)
    }
}
