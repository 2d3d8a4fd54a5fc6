/*
 * Returns the network name of the first slot whose node id equals the key's second element, or an
 * empty string when the key is null or nothing matches.
 */
package chat.ramble.viewmodel

import chat.ramble.connection.ConnectionSlot
import kotlin.Pair

internal suspend fun ContactDetailViewModel.nodeNetworkName(
    key: Pair<String, String>?,
    slots: List<ConnectionSlot>,
): String {
    val nodeId = key?.second ?: return ""
    val slotNet = slots.firstOrNull { it.node?.id == nodeId }?.node?.network?.name
    if (slotNet != null) return slotNet

    return ""
}
