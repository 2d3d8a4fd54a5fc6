/*
 * Provides the close button, which calls the caller's dismiss callback and reads the editor state
 * to decide whether it can be pressed.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import chat.ramble.viewmodel.AdvancedConfigEditorViewModel

/** Close (X) icon button. Disabled while a save or reboot is in progress. */
@Composable
internal fun AdvancedConfigCloseButton(
  onDismiss: () -> Unit,
  state: State<AdvancedConfigEditorViewModel.State>,
) {
  // Reading state.value subscribes this composable to changes, so the button is enabled again once
  // Saving or Rebooting ends.
  val busy = state.value is AdvancedConfigEditorViewModel.State.Saving ||
    state.value is AdvancedConfigEditorViewModel.State.Rebooting
  IconButton(onClick = onDismiss, enabled = !busy) {
    Icon(Icons.Default.Close, contentDescription = "Close")
  }
}
