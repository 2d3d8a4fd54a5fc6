/*
 * Holds everything one row of the channels screen shows: identity (conversation, network, node,
 * slot), the channel, notification level, unread counts, preview, telemetry and liveness flags.
 * Most display fields default to null, false or the default unit, so callers set only what
 * applies. The derived properties read the stored fields on each access. isCarried and state
 * combine the same three fields, so isCarried is true exactly when state is not DISCONNECTED.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelCategory
import chat.ramble.domain.model.ChannelLastMessage
import chat.ramble.domain.model.ChannelNotificationLevel
import chat.ramble.domain.model.EnvironmentReading
import chat.ramble.domain.model.TemperatureUnit

/**
 * UI representation of a conversation row in the channels screen.
 *
 * @property preview Newest message in this conversation, for the channel-list row preview line.
 * @property isNetworkPublic Whether this channel is the network's public slot.
 * @property category The channel's organizational bucket.
 * @property positionBroadcastPrecisionLabel Short location-precision label, or null when there is
 *   nothing to show.
 * @property isTelemetryChannel True when this channel carries telemetry.
 * @property telemetry Latest environment reading, or null when the channel has no reading.
 * @property missingOnConnectedNode True when this channel is saved but absent from the currently
 *   connected node.
 * @property liveOnly True when this conversation is only known from packets currently arriving on the
 *   connected node.
 * @property strandedLive True while a live-only channel is no longer being heard.
 */
data class ChannelListItem(
    val conversationId: String,
    val networkId: String,
    val nodeId: String?,
    val slotIndex: Int?,
    val channel: Channel,
    val notificationLevel: ChannelNotificationLevel,
    val unreadCount: Int,
    val mentionUnreadCount: Int,
    val lastMessageTimestampMs: Long?,
    val preview: ChannelLastMessage? = null,
    val isNetworkPublic: Boolean,
    val category: ChannelCategory,
    val positionBroadcastPrecisionLabel: String? = null,
    val isTelemetryChannel: Boolean = false,
    val isPositionChannel: Boolean = false,
    val telemetry: EnvironmentReading? = null,
    val temperatureUnit: TemperatureUnit =
        TemperatureUnit.DEFAULT,
    val missingOnConnectedNode: Boolean = false,
    val liveOnly: Boolean = false,
    val strandedLive: Boolean = false
) {
    /** True when the user has opted out of notifications for this channel. */
    val isMuted: Boolean
        get() = notificationLevel == ChannelNotificationLevel.MUTE

    /** True when a bound node has it. */
    val isCarried: Boolean get() = nodeId != null && !missingOnConnectedNode && !strandedLive

    /**
     * Liveness state of the row: disconnected unless carried, otherwise live for live-only channels
     * and regular for the rest.
     */
    val state: ChannelState
        get() =
            when {
                // This test runs first, so a row that is both liveOnly and strandedLive, or
                // liveOnly with no nodeId, reports DISCONNECTED rather than LIVE; for example
                // nodeId "n1", liveOnly true and strandedLive true gives DISCONNECTED.
                nodeId == null || missingOnConnectedNode || strandedLive -> ChannelState.DISCONNECTED

                // Only carried rows get here: a carried live-only row is LIVE, and every other
                // carried row falls through to REGULAR.
                liveOnly -> ChannelState.LIVE

                else -> ChannelState.REGULAR
            }
}
