/*
 * Checks emitted records for finished path tests and marks those tests confirmed. Each entry in
 * the tracking map links a status key to a placeholder record id. An entry counts as finished once
 * its record is present and has a round-trip time. When the contact has no outbound path yet, the
 * tested route may be promoted to become it.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.isPathDiscoveryRecord
import chat.ramble.domain.model.parseRouteHops

import kotlinx.coroutines.flow.FlowCollector

internal class TestResultCollector(
    private val model: ContactDetailViewModel,
) : FlowCollector<Pair<Map<String, String>, List<ActivityRecord>>> {
    override suspend fun emit(value: Pair<Map<String, String>, List<ActivityRecord>>) {
        val (trackingMap, records) = value
        for (entry in trackingMap) {
            val statusKey = entry.key
            val placeholderId = entry.value
            val record = records.firstOrNull { it.id == placeholderId } ?: continue
            val rtt = record.roundTripMs ?: continue
            // A later emission that still lists this key is skipped here, so a confirmed test is
            // never promoted or recorded twice.
            if (model._testStatuses.value[statusKey] is PathTestStatus.Confirmed) continue

            val meta = PathTestMeta.fromJson(record.payloadJson)
            // Uses the candidate stored in the payload first. Only path discovery records fall
            // back to the hex ids of their parsed route hops.
            val candidate =
                meta?.candidateOutbound
                    ?: if (isPathDiscoveryRecord(record)) {
                        parseRouteHops(record.routeData).map { it.hexId }
                    } else {
                        null
                    }
            // Promotes only when all three hold: the primary presence has a null or empty outbound
            // path, the candidate is non-empty, and unknownRepeater is null.
            val promote = model.primaryPresence.value?.outboundPath.isNullOrEmpty() &&
                !candidate.isNullOrEmpty() &&
                model.unknownRepeater == null
            if (promote) {
                model.setOutboundPath(candidate)
            }
            model._testStatuses.value += (statusKey to
                PathTestStatus.Confirmed(rtt, promote))
            model.activeTests.value -= statusKey
        }
    }
}
