/*
 * Narrows metrics samples by great-circle distance from the self position, builds the panel from
 * what remains, then replaces its empty-state note using the channel's protocol. The note's inputs
 * come from the unfiltered samples, so a panel emptied by the radius still reports that telemetry
 * exists.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelEnvironmentPanel
import chat.ramble.domain.model.EnvironmentMetricsSample
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.SelfPosition
import chat.ramble.domain.model.TemperatureUnit
import chat.ramble.domain.model.channelEnvironmentPanel
import chat.ramble.util.PositionPlausibility

/**
 * The channel environment panel from the metrics samples, filtered to the
 * configured radius around the own position when a radius is set.
 *
 * [geo] is the self node's position; [geoRadiusKm] is the configured search
 * radius (null = no distance filter). With a radius, samples whose contact
 * has no known position, or taken while [geo] has no position, are dropped.
 * The empty note is always filled in from [environmentEmptyNote].
 */
internal fun ChatViewModel.environmentPanelOf(
    samples: List<EnvironmentMetricsSample>,
    unit: TemperatureUnit,
    geoRadiusKm: Int?,
    geo: SelfPosition?,
    contactPosition: Map<String, GeoPosition>,
): ChannelEnvironmentPanel {
    val filtered = if (geoRadiusKm == null) {
        // No radius → no location filter: every sample.
        samples
    } else {
        val ownPosition = geo?.position
        // A 5 km radius becomes 5000.0 m; a sample 4.2 km away passes and one at 5.1 km is
        // dropped, and a sample exactly at the radius is kept.
        val radiusMeters = geoRadiusKm * 1_000.0
        samples.filter { sample ->
            val position = contactPosition[sample.contactId] ?: return@filter false
            // Checked after the contact lookup; with no own position every sample is dropped
            // whether or not its contact has a position.
            if (ownPosition == null) return@filter false
            PositionPlausibility.haversineMeters(
                ownPosition.latitude,
                ownPosition.longitude,
                position.latitude,
                position.longitude,
            ) <= radiusMeters
        }
    }
    val base = channelEnvironmentPanel(filtered, unit)
    // Null when no channel is loaded or the loaded state has no channel, and passed on as null.
    val protocol = channel.value?.channel?.protocol
    // locationShared tests geo itself, not geo.position, so a self position without coordinates
    // counts as shared while the filter still drops every sample.
    return base.copy(
        emptyNote = environmentEmptyNote(
            protocol = protocol,
            geoRadiusKm = geoRadiusKm,
            hasTelemetry = samples.isNotEmpty(),
            locationShared = geo != null,
        ),
    )
}
