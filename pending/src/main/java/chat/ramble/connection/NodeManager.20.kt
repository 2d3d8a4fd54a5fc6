/*
 * Turns a batch of activity records into history rows and contact updates. Each pass keeps only
 * incoming records with a known sender, then maps them by packet type: position and advert fixes
 * go to position history, telemetry becomes device and environment metric samples, and channel
 * utilization values are grouped per contact and network. Only the position rows the repository
 * accepts move a contact's stored location, so that write must come before the update. The four
 * repositories are injected and held for the manager's lifetime.
 */
package chat.ramble.connection

import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.DeviceMetricsSample
import chat.ramble.domain.model.EnvironmentMetricsSample
import chat.ramble.domain.model.GeoPosition
import chat.ramble.domain.model.NetworkRadioParams
import chat.ramble.domain.model.PacketTally
import chat.ramble.domain.model.PositionRecordRequest
import chat.ramble.domain.repository.ContactRepository
import chat.ramble.domain.repository.DeviceMetricsHistoryRepository
import chat.ramble.domain.repository.EnvironmentMetricsHistoryRepository
import chat.ramble.domain.repository.PositionHistoryRepository

/**
 * contactRepository is internal so other code in the module can use the same instance; the history
 * repositories are only reached through this class.
 */
class NodeManager(
    internal val contactRepository: ContactRepository,
    private val positionHistoryRepository: PositionHistoryRepository,
    private val deviceMetricsHistoryRepository: DeviceMetricsHistoryRepository,
    private val environmentMetricsHistoryRepository: EnvironmentMetricsHistoryRepository,
) {
    companion object
    /**
     * Walks the batch once per kind of write, with each pass filtering on its own. An empty batch,
     * or one with no qualifying records, makes no repository calls, because every write is guarded
     * by an emptiness check and the update loop runs over an empty list.
     */
    internal suspend fun fanOutHistory(batch: List<ActivityRecord>) {
        // Position fixes are written to the position history.
        val positionWrites =
            batch
                .mapNotNull { record ->
                    if (record.isOutgoing) return@mapNotNull null
                    // Every row is keyed by the sending contact, so records without one are
                    // dropped in all passes.
                    val from = record.fromContactId ?: return@mapNotNull null
                    when (record.packetType) {
                        ActivityType.POSITION -> {
                            // The safe cast means a payload whose class does not match the packet
                            // type yields no row instead of throwing.
                            val payload = record.payload as? ActivityPayload.Position ?: return@mapNotNull null
                            // Coordinates arrive already in E7 form and pass through unchanged. A
                            // missing latitude or longitude drops the whole fix.
                            PositionRecordRequest(
                                contactId = from,
                                latitudeE7 = payload.latitudeE7 ?: return@mapNotNull null,
                                longitudeE7 = payload.longitudeE7 ?: return@mapNotNull null,
                                atMs = record.timestampMs,
                            )
                        }
                        ActivityType.ADVERT -> {
                            val payload = record.payload as? ActivityPayload.Advert ?: return@mapNotNull null
                            val lat = payload.latitude ?: return@mapNotNull null
                            val lon = payload.longitude ?: return@mapNotNull null
                            // Advert degrees are scaled to E7 by multiplying by 1e7 and truncating
                            // toward zero. For example, 12.5 becomes 125000000 and -33.25 becomes
                            // -332500000. The full ±180 range fits in an Int.
                            PositionRecordRequest(
                                contactId = from,
                                latitudeE7 = (lat * 1e7).toInt(),
                                longitudeE7 = (lon * 1e7).toInt(),
                                atMs = record.timestampMs,
                            )
                        }
                        else -> null
                    }
                }
        // Channel utilization samples, keyed by sending contact and the
        // network of the receiving node. Resolved while walking the batch,
        // before anything is written.
        val utilizationWrites =
            batch.mapNotNull { record ->
                if (record.isOutgoing) return@mapNotNull null
                val from = record.fromContactId ?: return@mapNotNull null
                if (record.packetType != ActivityType.TELEMETRY) return@mapNotNull null
                val payload = record.payload as? ActivityPayload.Telemetry ?: return@mapNotNull null
                if (payload.channelUtilization == null) return@mapNotNull null
                // The network is resolved from the receiving node id while the batch is walked and
                // may be null. Null networks are handled when the samples are appended.
                val networkId = networkIdForNode(record.nodeId)
                Triple(from, networkId, payload.channelUtilization)
            }
        // recordAll returns the rows it accepted; only those drive the
        // contact-location update below.
        val accepted =
            if (positionWrites.isNotEmpty()) {
                positionHistoryRepository.recordAll(positionWrites)
            } else {
                // With no candidate fixes, recordAll is not called and no contact position
                // changes.
                emptyList()
            }
        // Per contact, apply the accepted fix with the latest acquisition
        // time (atMs); on a tie the first such row wins.
        accepted
            .groupBy { it.contactId }
            .forEach { (contactId, rows) ->
                val newest = rows.maxBy { it.atMs }
                // Stored E7 values are turned back into degrees by multiplying by 1e-7, so
                // 125000000 becomes 12.5. The contact's timestamp is the fix's atMs, not the time
                // of this call.
                contactRepository.updatePosition(
                    id = contactId,
                    position = GeoPosition(newest.latitudeE7 * 1e-7, newest.longitudeE7 * 1e-7),
                    timestampMs = newest.atMs,
                )
            }
        // Device metrics history: one row per telemetry record that carries
        // at least one device-metric field.
        val deviceWrites =
            batch.mapNotNull { record ->
                if (record.isOutgoing) return@mapNotNull null
                val from = record.fromContactId ?: return@mapNotNull null
                if (record.packetType != ActivityType.TELEMETRY) return@mapNotNull null
                val payload = record.payload as? ActivityPayload.Telemetry ?: return@mapNotNull null
                // Any one of these three fields is enough for a row, and absent fields stay null
                // in the sample. A record carrying channel utilization therefore also feeds the
                // utilization appends.
                if (payload.batteryLevel == null &&
                    payload.voltage == null &&
                    payload.channelUtilization == null
                ) {
                    return@mapNotNull null
                }
                // The id is derived from the record id with a fixed suffix, so one record gives at
                // most one device row, and its id differs from the record's environment row.
                DeviceMetricsSample(
                    id = "${record.id}:dev",
                    contactId = from,
                    atMs = record.timestampMs,
                    batteryPercent = payload.batteryLevel,
                    voltage = payload.voltage,
                    channelUtilizationPercent = payload.channelUtilization,
                    airUtilTxPercent = record.rxSnr,
                )
            }
        // Skips the insert call when no telemetry record qualified.
        if (deviceWrites.isNotEmpty()) {
            deviceMetricsHistoryRepository.insertAll(deviceWrites)
        }
        // Environment metrics history: one row per telemetry record carrying
        // any environment field.
        val environmentWrites =
            batch.mapNotNull { record ->
                if (record.isOutgoing) return@mapNotNull null
                val from = record.fromContactId ?: return@mapNotNull null
                if (record.packetType != ActivityType.TELEMETRY) return@mapNotNull null
                val payload = record.payload as? ActivityPayload.Telemetry ?: return@mapNotNull null
                if (payload.temperature == null &&
                    payload.relativeHumidity == null &&
                    payload.barometricPressure == null &&
                    payload.iaq == null &&
                    payload.windSpeed == null &&
                    payload.windDirection == null &&
                    payload.rain1h == null &&
                    payload.rain24h == null
                ) {
                    return@mapNotNull null
                }
                // The network id here comes from record.channelId, not from the node lookup used
                // for utilization samples.
                EnvironmentMetricsSample(
                    id = "${record.id}:env",
                    contactId = from,
                    atMs = record.timestampMs,
                    networkId = record.channelId,
                    temperatureC = payload.temperature,
                    relativeHumidityPercent = payload.relativeHumidity,
                    barometricPressureHpa = payload.barometricPressure,
                    iaq = payload.iaq,
                    snrPeer = record.rxSnr,
                    windSpeedMps = payload.windSpeed,
                    windGustMps = payload.windGust,
                    windDirectionDeg = payload.windDirection,
                    rain1hMm = payload.rain1h,
                    rain24hMm = payload.rain24h,
                )
            }
        // Skips the insert call when no record carried an environment field.
        if (environmentWrites.isNotEmpty()) {
            environmentMetricsHistoryRepository.insertAll(environmentWrites)
        }
        // Utilization appends run last, after all history inserts, using values collected before
        // any write.
        if (utilizationWrites.isNotEmpty()) {
            // One append per (contact, network), using the last sample of the batch.
            utilizationWrites
                .groupBy { it.first to it.second }
                .forEach { (key, group) ->
                    val (contactId, networkId) = key
                    // Samples are grouped first, so for each contact all samples with an
                    // unresolved network fall into a single group that is skipped here.
                    if (networkId == null) return@forEach
                    // groupBy keeps encounter order, so last() is the latest sample in batch
                    // order. For example, contact A reporting 20.0 then 35.5 on one network gives
                    // a single append of 35.5.
                    contactRepository.appendChannelUtilization(
                        id = contactId,
                        networkId = networkId,
                        channelUtilization = group.last().third,
                    )
                }
        }
    }

    // A heard-packet tally together with the key used to deduplicate it.
    private class HeardTally(val tally: PacketTally, val dedupeKey: String)

    /**
     * As a data class, two choices with equal params and region compare equal and hash alike.
     */
    private data class PendingNetworkChoice(val params: NetworkRadioParams, val region: Int)

    /**
     * Declared in the order PROTOCOL_WRITE, RECONNECTING, DONE, which sets their ordinals and
     * their natural ordering.
     */
    enum class ApplyNetworkPhase { PROTOCOL_WRITE, RECONNECTING, DONE }

}
