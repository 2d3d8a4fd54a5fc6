/*
 * Labels an activity record's hop count, from path-test metadata when present, else from the
 * stored outbound and return routes.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.PathTestMeta
import chat.ramble.domain.model.parseRouteHops

fun traceHopCountLabel(record: ActivityRecord): String {
    val meta = PathTestMeta.fromJson(record.payloadJson)
    // For example, outbound [a, b], return [c] and target d give 2 + 1 + 1 = 4.
    val hopCount = if (meta != null) {
        // Outbound and return hops, plus the target when it is not already the last outbound hop.
        meta.candidateOutbound.size +
            meta.returnLeg.size +
            if (meta.targetHex.isNotEmpty() &&
                meta.candidateOutbound.lastOrNull() != meta.targetHex
            ) 1 else 0
    } else {
        parseRouteHops(record.routeData).size +
            parseRouteHops(record.routeBackData).size
    }
    // Only exactly one is singular, so zero reads "0 hops".
    return if (hopCount == 1) "1 hop" else "$hopCount hops"
}
