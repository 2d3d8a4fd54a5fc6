/*
 * Publishes chat and node state to observers as read-only StateFlows, and defines the private
 * records used to group heard activity and hold per-node settings.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.NodeProtocol
import kotlinx.coroutines.flow.StateFlow

class ChatViewModel : BaseViewModel() {

    val messages: StateFlow<List<Message>>
    val txEnabled: StateFlow<Boolean>
    val isConnected: StateFlow<Boolean>
    val networkColorArgb: StateFlow<Int>
    val maxMessageLength: StateFlow<Int>
    val contacts: StateFlow<List<Contact>>

    data class DiscoveredRegion(
        val name: String,
        val repeaters: List<String>,
        val alreadyAdded: Boolean
    )

    /**
     * A data class, so two instances with equal lists and the same self compare equal.
     */
    private data class HeardSources(
        val messages: List<Message>,
        val activities: List<ActivityRecord>,
        val contacts: List<Contact>,
        val self: Contact?
    )

    /**
     * A plain class rather than a data class, so equality is by identity and its var fields can be
     * changed in place; only firstTimestampMs is fixed once built.
     */
    private class InternalBucket(
        val id: String,
        val firstTimestampMs: Long,
        var lastTimestampMs: Long,
        var openRecords: List<ActivityRecord>?,
        var cachedSummary: String?,
        var closedRecords: List<ActivityRecord>? = null
    )

    /**
     * Every field has a default, so NodeSlotInfo() is a valid empty slot; a null txEnabled keeps
     * "not yet known" apart from false.
     */
    private data class NodeSlotInfo(
        val nodeId: String? = null,
        val hexId: String = "",
        val shortName: String = "",
        val longName: String = "",
        val networkName: String = "",
        val txEnabled: Boolean? = null,
        val isConnected: Boolean = false,
        // Default limit used until the node reports its own
        val maxMessageLength: Int = 228,
        val protocol: NodeProtocol? = null,
        val meshtasticHopLimit: Int? = null,
        val networkId: String? = null,
        val networkColorArgb: Int? = null
    )
}
