/*
 * Provides a refresh button for a RowScope such as the top bar's actions row; it calls the view
 * model's refresh and can be pressed only in settled states.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import chat.ramble.viewmodel.AdvancedConfigEditorViewModel

/** Refresh icon button. Enabled only while the config is loaded or idle. */
@Composable
internal fun RowScope.AdvancedConfigRefreshButton(
  vm: AdvancedConfigEditorViewModel,
  state: State<AdvancedConfigEditorViewModel.State>,
) {
  // Any state other than Loaded or Idle, such as Saving or Rebooting, leaves the button disabled.
  val enabled = state.value is AdvancedConfigEditorViewModel.State.Loaded ||
    state.value is AdvancedConfigEditorViewModel.State.Idle
  // Keying remember on vm keeps the same click lambda across recompositions until a different view
  // model is passed.
  val onRefresh = remember(vm) { { vm.refresh() } }
  IconButton(onClick = onRefresh, enabled = enabled) {
    Icon(Icons.Default.Refresh, contentDescription = "Refresh")
  }
}
