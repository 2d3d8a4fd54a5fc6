/*
 * Defines node-settings view-model state: channels paired with an optional assignment, and a fixed
 * position whose scaled integer coordinates convert to degrees.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Channel
import chat.ramble.domain.model.ChannelAssignment

class NodeSettingsViewModel : BaseViewModel() {

    data class NetworkChannelChoice(
        val channel: Channel,
        val assignment: ChannelAssignment?,
    ) {
        /**
         * True only when an assignment exists and is not live; a null assignment gives false.
         */
        val isOnNode: Boolean get() = assignment != null && !assignment.isLive
    }

    // Coordinates are stored as degrees scaled by 10^7.
    data class FixedPositionSnapshot(
        val latitudeE7: Int,
        val longitudeE7: Int,
        val altitudeMeters: Int,
        val reportedByNode: Boolean = false,
    ) {
        /**
         * For example, a latitudeE7 of 515000000 gives 51.5 degrees.
         */
        val latitude: Double get() = latitudeE7 / 1e7
        val longitude: Double get() = longitudeE7 / 1e7
    }
}
