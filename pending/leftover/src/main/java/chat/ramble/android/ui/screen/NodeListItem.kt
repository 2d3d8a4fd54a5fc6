/*
 * Renders one contact row of a lazy list by index, combining the contact with per-contact lookups
 * from several observed states. The contact's via node id drives the repeater name, network name,
 * colour and connected flag. Battery, presence and hop count come from maps keyed by contact id,
 * and are null when absent. Tapping the row reports the contact id to the navigation callback.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import chat.ramble.android.ui.component.ContactRow
import chat.ramble.domain.model.BatterySnapshot
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence

private class NodeListItem(
    private val items: List<Contact>,
    private val onNavigateToContactDetail: (String) -> Unit,
    private val viaNodeByContact: State<Map<String, String>>,
    private val slotsByNodeId: Map<String, Any?>,
    private val readyNodeIds: State<Collection<String?>>,
    private val batteryByContact: State<Map<String, BatterySnapshot>>,
    private val freshestPresence: State<Map<String, ContactNetworkPresence>>,
    private val pathHops: State<Map<String, Int>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val contact = items[index]
        // Null when the contact has no via entry, and the lookups below still receive that null.
        val via = viaNodeByContact.value[contact.id]
        ContactRow(
            contact = contact,
            repeaterName = viaNodeShortName(slotsByNodeId, via),
            isConnected = via in readyNodeIds.value,
            onClick = {
                onNavigateToContactDetail(contact.id)
            },
            repeaterNodeName = viaNodeNetworkName(slotsByNodeId, via),
            networkColor = viaNodeNetworkColor(slotsByNodeId, via),
            battery = batteryByContact.value[contact.id],
            presence = freshestPresence.value[contact.id],
            pathHops = pathHops.value[contact.id],
        )
    }
}
