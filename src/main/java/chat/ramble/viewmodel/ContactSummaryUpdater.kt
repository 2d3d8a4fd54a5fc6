/*
 * Builds contact lookups on Dispatchers.Default and publishes the id map. When labels change, it
 * recomputes the cached summaries of closed buckets, then re-emits activity items.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ContactSummaryUpdater(private val model: ChatViewModel) {

    private var summaryLabels: Map<String, String>? = null

    suspend fun update(list: List<Contact>) {
        val (byId, labels) = withContext(Dispatchers.Default) {
            list.associateBy { it.id } to list.associate { it.id to it.shortLabel }
        }
        model._contactByIdSnapshot.value = byId
        // The first call always rebuilds, because summaryLabels starts null.
        if (labels != summaryLabels) {
            summaryLabels = labels
            model.mutableBuckets.forEach { bucket ->
                val records = bucket.closedRecords ?: return@forEach
                bucket.cachedSummary = model.buildSummary(records, byId)
            }
        }
        // Runs on every update, even when the labels are unchanged.
        model.emitActivityItems()
    }
}
