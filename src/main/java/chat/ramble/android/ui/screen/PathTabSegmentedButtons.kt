/*
 * Draws one segmented button per path tab inside a single-choice row. Clicking a button writes its
 * index into the shared pathTabChoice. The caller passes the current tab back as pathTab, which
 * marks the selected button.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol

@Composable
private fun SingleChoiceSegmentedButtonRowScope.PathTabSegmentedButtons(
    pathTab: Int,
    contact: Contact,
    pathTabChoice: MutableState<Int>,
) {
    // The order of these labels sets each tab's index: Routes is 0, Traces is 1 and Hops is 2.
    val labels = listOf("Routes", "Traces", "Hops")
    labels.forEachIndexed { index, label ->
        val shape = SegmentedButtonDefaults.itemShape(
            index = index,
            count = labels.size,
        )
        // Keyed on index alone, so each button keeps the same click lambda across recompositions.
        val onClick = remember(index) {
            { pathTabChoice.value = index }
        }
        SegmentedButton(
            selected = pathTab == index,
            onClick = onClick,
            shape = shape,
            // The "Traces" tab is unavailable for APRS contacts
            enabled = !(index == 1 && contact.protocol == NodeProtocol.APRS),
            label = { PathTabLabel(label) },
        )
    }
}
