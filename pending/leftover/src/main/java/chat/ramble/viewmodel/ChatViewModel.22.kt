package chat.ramble.viewmodel

import androidx.lifecycle.SavedStateHandle
import chat.ramble.connection.NodeManager
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelAssignment
import chat.ramble.domain.model.ChatActivityItem
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NetworkChannel
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.groupMessages
import chat.ramble.notification.ActiveChatTracker
import chat.ramble.notification.NotificationManager
import chat.ramble.util.QrCode
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Hilt builds this view model for one open conversation, which is either a channel or a direct
 * chat, chosen by the keys in its SavedStateHandle. It keeps packet activity in time-ordered
 * buckets, republishes them as list items, and reports to ActiveChatTracker whether the chat is
 * visible.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    val nodeManager: NodeManager,
    private val activeChatTracker: ActiveChatTracker,
    private val notificationManager: NotificationManager,
    application: android.app.Application,
) : BaseViewModel(application) {

    /**
     * Null when the chat was opened as a direct chat. A non-null value also makes
     * computeMessageGrouping treat the items as a channel chat.
     */
    private val channelId: String? = savedStateHandle["channelId"]
    private val dmContactId: String? = savedStateHandle["contactId"]

    /**
     * Starts as null. Every lookup of the chat id below falls back to channelId and then
     * dmContactId while it is still null.
     */
    private val conversationKey = MutableStateFlow<String?>(null)

    /** The open conversation resolved to its channel assignment and channel. */
    val channel: StateFlow<ChannelSlot>

    /**
     * Read once per emitActivityItems or closeOpenBucket call, so every summary built in that pass
     * uses the same contact names.
     */
    private val _contactByIdSnapshot = MutableStateFlow<Map<String, Contact>>(emptyMap())
    /**
     * Kept in time order, and only the last bucket is ever closed. emitActivityItems needs each
     * bucket to have either a cachedSummary or non-null openRecords, or its !! will throw.
     */
    private val mutableBuckets = mutableListOf<InternalBucket>()
    private val _activityItems = MutableStateFlow<List<ChatActivityItem>>(emptyList())

    /**
     * Whether [sorted] (ascending) holds a timestamp in `(after, upTo]`.
     * Binary-searches for the first timestamp greater than [after].
     */
    private fun hasTimestampInRange(sorted: LongArray, after: Long, upTo: Long): Boolean {
        // An empty array or an empty interval (after >= upTo) returns false without searching.
        if (sorted.isEmpty() || after >= upTo) return false
        var low = 0
        var high = sorted.size
        while (low < high) {
            val mid = (low + high) / 2
            // Loop invariant: indices below low hold timestamps <= after, and indices from high
            // upward hold timestamps > after. The loop ends at the first timestamp past after.
            if (sorted[mid] <= after) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        // For example, with [10, 20, 30], after = 15 and upTo = 25, low ends at 1 and 20 <= 25
        // gives true. With after = 30, low ends at 3 and the result is false.
        return low < sorted.size && sorted[low] <= upTo
    }

    /**
     * Publish `mutableBuckets` as activity items. Closed buckets serve their
     * cached [InternalBucket.cachedSummary] and frozen
     * [InternalBucket.closedRecords]; the open bucket is summarized from its
     * open records against the current contact snapshot.
     */
    private fun emitActivityItems() {
        val snapshot = _contactByIdSnapshot.value
        // Replaces the whole published list, so collectors see every bucket again, not only the
        // one that changed.
        _activityItems.value = mutableBuckets.map { b ->
            ChatActivityItem(
                id = b.id,
                timestampMs = b.firstTimestampMs,
                summary = b.cachedSummary ?: buildSummary(b.openRecords!!, snapshot),
                records = b.closedRecords ?: b.openRecords!!.toList(),
            )
        }
    }

    /**
     * Close the last bucket if it is still open: freeze a copy of its records,
     * cache its summary and drop the open record list. Returns whether a
     * bucket was closed.
     */
    private fun closeOpenBucket(): Boolean {
        // Returns false when there are no buckets or when the last bucket is already closed.
        val bucket = mutableBuckets.lastOrNull()?.takeIf { it.openRecords != null } ?: return false
        val snapshot = _contactByIdSnapshot.value
        // The copy is taken before openRecords is cleared, so the frozen list stays as it was.
        bucket.closedRecords = bucket.openRecords!!.toList()
        // The summary keeps the contact names as they were at closing time. Later snapshot updates
        // do not change it.
        bucket.cachedSummary = buildSummary(bucket.openRecords!!, snapshot)
        bucket.openRecords = null
        return true
    }

    private fun newBucket(firstRecord: ActivityRecord): InternalBucket {
        // The id comes from the first record, so it stays the same as more records are added. Both
        // timestamps start at that first record's time.
        return InternalBucket(
            id = "activity-bucket:${firstRecord.id}",
            firstTimestampMs = firstRecord.timestampMs,
            initialTimestampMs = firstRecord.timestampMs,
            openRecords = mutableListOf(firstRecord),
            cachedSummary = null,
        )
    }

    /**
     * `contactById[rec.fromContactId]?.shortLabel` with `"unknown"` fallback.
     * Records from unresolved contacts therefore tally into the same group.
     */
    private fun nameFor(
        contactById: Map<String, Contact>,
        rec: ActivityRecord,
    ): String = rec.fromContactId?.let { contactById[it]?.shortLabel } ?: "unknown"

    /** Singular / plural packet kind label. */
    private fun labelFor(type: ActivityType, count: Int): String {
        // The when covers every ActivityType, so a new enum value will not compile until it gets a
        // label here. NODE_INFO and TELEMETRY use the same word for any count.
        return when (type) {
            ActivityType.NODE_INFO -> "nodeinfo"
            ActivityType.ADVERT -> if (count == 1) "advert" else "adverts"
            ActivityType.TELEMETRY -> "telemetry"
            ActivityType.POSITION -> if (count == 1) "position" else "positions"
            ActivityType.TRACEROUTE -> if (count == 1) "traceroute" else "traceroutes"
            ActivityType.PING -> if (count == 1) "ping" else "pings"
            ActivityType.WAYPOINT -> if (count == 1) "object" else "objects"
            ActivityType.BEACON -> if (count == 1) "beacon" else "beacons"
            ActivityType.DIRECTED_MESSAGE -> if (count == 1) "directed message" else "directed messages"
            ActivityType.STATUS -> if (count == 1) "status" else "statuses"
        }
    }

    /**
     * Build a diagnostic summary with one part per packet type, joined by ", ":
     * "<top sender> [and N other(s)] sent [count ]<type>". The top sender is
     * the contact with the most records of that type.
     */
    private fun buildSummary(
        records: List<ActivityRecord>,
        contactById: Map<String, Contact>,
    ): String {
        // Each type's list keeps the input order. The parts are then sorted by enum ordinal, so
        // they follow the declaration order of ActivityType, not arrival order.
        val byType = records.groupBy { it.packetType }
        val sortedTypes = byType.entries
            .sortedBy { it.key.ordinal }

        // Each recs list is non-empty, so maxBy cannot throw. On a tie, the sender who appears
        // first in recs wins.
        return sortedTypes.joinToString(", ") { (type, recs) ->
            val topContact = recs
                .groupBy { nameFor(contactById, it) }
                .maxBy { it.value.size }
                .key
            // For example, adverts from A, A and B give 1 other, and the part reads "A and 1 other
            // sent 3 adverts". All unresolved senders count together as one "unknown".
            val otherContacts = recs.groupBy { nameFor(contactById, it) }.size - 1
            val contactPart = if (otherContacts == 0) topContact
                else "$topContact and $otherContacts ${if (otherContacts == 1) "other" else "others"}"
            // A single record gives no number, as in "A sent advert".
            val countPart = if (recs.size > 1) "${recs.size} " else ""
            "$contactPart sent $countPart${labelFor(type, recs.size)}"
        }
    }

    /**
     * Group consecutive chat items via [groupMessages], passing whether this
     * is a channel chat.
     */
    private fun computeMessageGrouping(items: List<ChatItem>): List<ChatItem> =
        groupMessages(items, isChannel = channelId != null, isFileTransfer = { it.isFileTransfer })

    /**
     * Called when this chat becomes visible: registers it with
     * [ActiveChatTracker] and cancels the notifications already shown for it.
     */
    fun onChatVisible() {
        // The channel key falls back to channelId, and the direct contact id is passed separately.
        // The cancellation below uses the first non-null of the three ids.
        activeChatTracker.setActiveChat(conversationKey.value ?: channelId, dmContactId)
        // Cancel OS notifications for this chat now that it is visible.
        (conversationKey.value ?: channelId ?: dmContactId)?.let { chatId ->
            notificationManager.cancelNotificationsForChannel(chatId)
        }
    }

    /** Called when this chat is hidden: clears it from [ActiveChatTracker]. */
    fun onChatHidden() {
        // Uses the same key order as the cancellation in onChatVisible, so it clears the entry
        // that was set for this chat.
        activeChatTracker.clearActiveChat(conversationKey.value ?: channelId ?: dmContactId)
    }

    override fun onCleared() {
        // Uses the same key as onChatHidden, so the chat is cleared even when the view model is
        // destroyed without being hidden first.
        val v = conversationKey.value ?: channelId ?: dmContactId
        activeChatTracker.clearActiveChat(v)
        super.onCleared()
    }

    /**
     * Resolve the user's own contact id for the node with [nodeId], using the
     * connection slot that carries that node. Returns null when no slot does.
     */
    private suspend fun getMyContactId(nodeId: String): String? {
        // Slots with no node never match. If several slots carry the same node id, the first one
        // wins.
        val slot = nodeManager.slots.value.firstOrNull { it.node?.id == nodeId }
        val node = slot?.node
        return if (node != null) {
            // The node's hex id and protocol are taken from the matching slot, and nodeId is
            // passed to the lookup as given.
            nodeManager.selfContactId(nodeId, node.hexId, node.protocol)
        } else {
            null
        }
    }

    // Currently does nothing.
    fun cancelPendingContactRoute() {}

    /** View model for the "add channel to radio" prompt. */
    data class AddChannelPrompt(
        val name: String,
        val keyHex: String,
        val nodeLabel: String,
        val protocol: NodeProtocol,
    )

    /** Whether private channels are cached while disconnected, and whether that option is enabled. */
    data class CacheWhileDisconnected(
        val cached: Boolean,
        val enabled: Boolean,
    )

    /** View model for the channel sharing dialog — [url] and [qr] the rendered code for it. */
    data class ChannelShare(
        val url: String,
        val qr: QrCode,
    )

    /** A conversation resolved to its channel assignment and channel. */
    data class ChannelSlot(
        val conversation: NetworkChannel,
        val assignment: ChannelAssignment?,
        val channel: Channel,
    )

    /**
     * These values live as long as the process, not as long as a view model. So work started in
     * readMarkScope is not cancelled by onCleared.
     */
    private companion object {
        // App-lifetime scope for read-mark work; the supervisor job keeps one
        // failed child from cancelling the others.
        val readMarkScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

        /** Meshtastic TX hop-limit choices. */
        val MESHTASTIC_HOP_CHOICES = listOf(0, 1, 7)
    }
}
