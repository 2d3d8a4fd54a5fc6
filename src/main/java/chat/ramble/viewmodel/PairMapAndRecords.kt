/*
 * Bundles a tracking map and a record list into one pair for collectors.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ActivityRecord

internal fun pairMapAndRecords(map: Map<String, String>, records: List<ActivityRecord>): Pair<Map<String, String>, List<ActivityRecord>> = map to records
