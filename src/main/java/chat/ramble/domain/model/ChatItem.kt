/*
 * Defines the closed set of row kinds a chat timeline can hold: text messages with grouping and
 * layout flags, activity groups, day separators, delivery notices, directed activity packets,
 * pings and traceroutes. Every kind exposes an id and a timestamp, so callers can key and place
 * any row without knowing its kind. Rows that wrap another object (a message or an activity item)
 * derive both values from it. Packet, notice, ping and trace rows store them directly.
 */
package chat.ramble.domain.model

import chat.ramble.domain.message.DeliveryEventKind

/**
 * Being sealed, every subclass sits in this package and module, so a `when` over ChatItem can be
 * exhaustive without an else branch.
 */
sealed class ChatItem {
    abstract val id: String
    abstract val timestampMs: Long

    /**
     * The defaults describe a standalone message: first and last of its group, rounded corners,
     * avatar shown, timestamp hidden, no duplicates.
     */
    data class TextMessage(
        val message: Message,
        val isFirstInGroup: Boolean = true,
        val isLastInGroup: Boolean = true,
        val squareTopCorner: Boolean = false,
        val squareBottomCorner: Boolean = false,
        val showAvatar: Boolean = true,
        val showTimestamp: Boolean = false,
        val replyToIsPrev: Boolean = false,
        /**
         * IDs of messages grouped with this one as duplicates. Empty for
         * unique messages.
         */
        val duplicateIds: List<String> = emptyList(),
    ) : ChatItem() {
        /**
         * Computed getters rather than stored fields, so id and timestamp always follow the
         * wrapped message and play no separate part in data-class equality.
         */
        override val id get() = message.id
        override val timestampMs get() = message.timestampMs
    }

    /**
     * Like TextMessage, it takes its identity and time from the wrapped item rather than holding
     * its own.
     */
    data class ActivityGroup(val item: ChatActivityItem) : ChatItem() {
        override val id get() = item.id
        override val timestampMs get() = item.timestampMs
    }

    data class DaySeparator(val dayStartMs: Long, val label: String, val isToday: Boolean) : ChatItem() {
        /**
         * Built from the day start, so 1700000000000 yields "day:1700000000000", and two
         * separators for the same day start share one id.
         */
        override val id get() = "day:$dayStartMs"
        /**
         * The separator's time is the instant its day begins, not the time of any message under
         * it.
         */
        override val timestampMs get() = dayStartMs
    }

    /**
     * Points at its message only through messageId, and keeps its own id separate from it.
     */
    data class DeliveryNotice(
        override val id: String,
        override val timestampMs: Long,
        val messageId: String,
        val kind: DeliveryEventKind,
        val text: String,
    ) : ChatItem()

    /**
     * Unlike the inbound kind, it has no contact field.
     */
    data class OutboundActivity(
        override val id: String,
        override val timestampMs: Long,
        val packetType: ActivityType,
        /** Decoded payload, or null when there is none. */
        val payload: ActivityPayload?,
    ) : ChatItem()

    /**
     * Inbound directed activity packet. [fromContactId] is null when the
     * sender is unknown.
     */
    data class InboundDirectedActivity(
        override val id: String,
        override val timestampMs: Long,
        val fromContactId: String?,
        val packetType: ActivityType,
        val payload: ActivityPayload?,
    ) : ChatItem()

    /**
     * A locally-initiated ping result.
     *
     * [localLabel] carries a human-readable failure reason when set.
     */
    data class Ping(
        override val id: String,
        override val timestampMs: Long,
        val fromContactId: String?,
        val toContactId: String? = null,
        val rxSnr: Float? = null,
        val roundTripMs: Long? = null,
        val status: TracerouteStatus = TracerouteStatus.RECEIVED,
        /** Human-readable failure reason; null for completions. */
        val localLabel: String? = null,
    ) : ChatItem()

    /**
     * Traceroute row: a received or overheard trace, or a discovery sent
     * from this device.
     */
    data class Traceroute(
        override val id: String,
        override val timestampMs: Long,
        val fromContactId: String?,
        val toContactId: String? = null,
        val routeHops: List<RouteHop>,
        val routeBackHops: List<RouteHop> = emptyList(),
        /**
         * Return paths observed besides [routeBackHops]. Empty when only one
         * return path was observed.
         */
        val additionalReturnPaths: List<ReturnPath> = emptyList(),
        /** TTL stamped on the outbound send. */
        val hopStart: Int? = null,
        val hopLimit: Int? = null,
        /** SNR of the packet as received by the local device. */
        val rxSnr: Float? = null,
        /** SNR at the target node, from the trace response. */
        val targetSnr: Float? = null,
        /** Time between the send and its completion. */
        val roundTripMs: Long? = null,
        val status: TracerouteStatus = TracerouteStatus.RECEIVED,
        val isOverheard: Boolean = false,
        /** True when this row is a path-discovery trace. */
        val isPathDiscovery: Boolean = false,
        /** True when this row was created from a flood-mode discovery probe. */
        val isDiscoveryProbe: Boolean = false,
        /** True when this row represents a path reset rather than a discovery trace. */
        val isPathReset: Boolean = false,
        /** Reason text for a local ping failure. */
        val localLabel: String? = null,
    ) : ChatItem()
}
