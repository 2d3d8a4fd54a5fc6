/*
 * Lays out a network's editable settings inside a column: a name row, a community row and a colour
 * picker, with a divider between each pair. Every value lives in a MutableState that the caller
 * owns, so each edit writes straight back to the caller's state.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.android.ui.component.NetworkColorRow
import chat.ramble.domain.model.NetworkColors
import chat.ramble.domain.model.NodeProtocol

@Composable
internal fun ColumnScope.NetworkEditRows(
    nameState: MutableState<String>,
    communityState: MutableState<String>,
    protocol: NodeProtocol,
    colorState: MutableState<Int?>,
) {
    EditRow("Name") { NetworkEditNameContent(nameState) }
    EditRowDivider()
    EditRow("Community") { NetworkEditCommunityContent(communityState) }
    EditRowDivider()
    Box(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
        // The picker is enabled only while colorState holds a colour, so a null value disables it.
        NetworkColorRow(
            color = colorState.value,
            enabled = colorState.value != null,
            defaultForProtocol = NetworkColors.defaultFor(protocol),
            onColorChange = { colorState.value = it },
        )
    }
}
