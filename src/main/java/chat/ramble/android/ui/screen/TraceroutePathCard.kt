/*
 * Wraps the path and traceroute panel in a full-width padded card for a lazy list item. Every
 * argument goes unchanged to PathFlowCardContent, and this wrapper reads none of them itself. The
 * caller owns the MutableState arguments, so the rest of the screen sees any change the card
 * content makes. That covers the chosen tab, the open sheet or hop picker, and the selected or
 * pending traceroute.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.HopDistributionBucket
import chat.ramble.domain.relay.PathFlow

@Composable
internal fun LazyItemScope.TraceroutePathCard(
    displayTraceroutes: List<ChatItem.Traceroute>,
    contact: Contact,
    startMeshtasticTraceroute: (Int) -> Unit,
    pathTabChoice: MutableState<Int?>,
    pathFlow: State<PathFlow>,
    hopDistribution: State<List<HopDistributionBucket>>,
    selfContact: State<Contact?>,
    pathFlowStartsTracing: MutableState<Boolean>,
    showPathFlowSheet: MutableState<Boolean>,
    contacts: State<List<Contact>>,
    selectedTraceroute: MutableState<ChatItem.Traceroute?>,
    isConnected: State<Boolean>,
    pendingTraceroute: MutableState<ChatItem.Traceroute?>,
    showTracerouteHopPicker: MutableState<Boolean>,
) {
    // The 16dp horizontal and 4dp vertical padding keeps the card inset from the screen edges and
    // spaced from neighbouring list items.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        // States are passed as holders, not values, so their values are only read inside the
        // content. A change to one of them does not recompose this wrapper.
        PathFlowCardContent(
            displayTraceroutes = displayTraceroutes,
            contact = contact,
            startMeshtasticTraceroute = startMeshtasticTraceroute,
            pathTabChoice = pathTabChoice,
            pathFlow = pathFlow,
            hopDistribution = hopDistribution,
            selfContact = selfContact,
            pathFlowStartsTracing = pathFlowStartsTracing,
            showPathFlowSheet = showPathFlowSheet,
            contacts = contacts,
            selectedTraceroute = selectedTraceroute,
            isConnected = isConnected,
            pendingTraceroute = pendingTraceroute,
            showTracerouteHopPicker = showTracerouteHopPicker,
        )
    }
}
