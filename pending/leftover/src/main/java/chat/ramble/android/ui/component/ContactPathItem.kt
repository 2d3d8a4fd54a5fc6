/*
 * Renders one row of an editable, ordered list of path hops kept in shared MutableState. The row
 * shows the hop's 1-based position and a monospace label built from the hop and the contact list,
 * then buttons that move the hop or delete it. Every edit copies the list, changes the copy and
 * assigns it back, so the state gets a new list and readers of pathHops see the new order.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact

/**
 * Holds the contacts and the hop state that all rows share; invoke is called once for each row
 * index.
 */
private class ContactPathItem(
    private val contacts: List<Contact>,
    private val pathHops: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The hop is read from the current state value on every recomposition, so index must lie
        // within pathHops.value.
        val hop = pathHops.value[index]
        val label = pathLabel(hop, contacts)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The position shown is index + 1, so the first hop reads "1.".
            Text("${index + 1}.", style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(24.dp))
            Text(label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f), fontFamily = FontFamily.Monospace)
            // Move up / move down swap the hop with its neighbour
            IconButton(onClick = { if (index > 0) { val l = pathHops.value.toMutableList(); l[index] = l[index-1].also { l[index-1] = l[index] }; pathHops.value = l } }, modifier = Modifier.size(32.dp), enabled = index > 0) { Icon(Icons.Default.ArrowUpward, null, Modifier.size(18.dp)) }
            // The swap reads l[index+1] first, and its also block then writes the old l[index]
            // into l[index+1]. With [A, B, C] and index 1 this gives [A, C, B]. The button is
            // disabled on the last row.
            IconButton(onClick = { if (index < pathHops.value.size-1) { val l = pathHops.value.toMutableList(); l[index] = l[index+1].also { l[index+1] = l[index] }; pathHops.value = l } }, modifier = Modifier.size(32.dp), enabled = index < pathHops.value.size-1) { Icon(Icons.Default.ArrowDownward, null, Modifier.size(18.dp)) }
            // Removing a hop shifts every later hop up by one index, so those rows recompose with
            // new positions.
            IconButton(onClick = { val l = pathHops.value.toMutableList(); l.removeAt(index); pathHops.value = l }, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.RemoveCircleOutline, null, Modifier.size(18.dp), MaterialTheme.colorScheme.error) }
        }
    }
}
