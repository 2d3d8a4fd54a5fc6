/*
 * Returns the short name of the first slot's node whose id equals the key's second element, or an
 * empty string otherwise.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import kotlin.Pair

internal suspend fun ContactDetailViewModel.nodeShortName(
    key: Pair<String, String>?,
    slots: List<ConnectionSlot>,
): String {
    val nodeId = key?.second ?: return ""
    return slots.firstOrNull { it.node?.id == nodeId }?.node?.shortName ?: ""
}
