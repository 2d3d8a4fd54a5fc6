/*
 * The broadcast paddle in the Contacts and Nodes headers: two joined buttons that announce this
 * node on the active network, the left one to direct neighbours only (zero hops), the right one
 * flooded across the mesh, so other stations learn of it and can add it. Both are off while the
 * active node is not connected.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.ramble.viewmodel.NetworkHomeViewModel
import org.koin.compose.koinInject

@Composable
internal fun BroadcastPaddleAction() {
    val homeVm = koinInject<NetworkHomeViewModel>()
    val connected by homeVm.isActiveNodeConnected.collectAsStateWithLifecycle()
    Row {
        IconButton(onClick = { homeVm.sendAdvert(localOnly = true) }, enabled = connected) {
            Icon(Icons.Default.WifiTethering, contentDescription = "Announce to neighbours")
        }
        IconButton(onClick = { homeVm.sendAdvert(localOnly = false) }, enabled = connected) {
            Icon(Icons.Default.CellTower, contentDescription = "Announce to the mesh")
        }
    }
}
