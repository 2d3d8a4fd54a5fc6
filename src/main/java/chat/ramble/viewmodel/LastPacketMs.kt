package chat.ramble.viewmodel

import chat.ramble.domain.model.RelaySignalReading

/** The most recent packet of either kind. */
internal suspend fun lastPacketMs(
    nodeLastSampleMs: Long?,
    readings: List<RelaySignalReading>,
): Long? = listOfNotNull(nodeLastSampleMs, readings.firstOrNull()?.timestampMs).maxOrNull()
