/*
 * Builds the editor's top app bar and passes the same state to both the close and refresh buttons,
 * so each decides whether it is enabled from one shared value.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import chat.ramble.viewmodel.AdvancedConfigEditorViewModel

/**
 * TopAppBar is experimental in Material 3, so this opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AdvancedConfigTopBar(
  state: State<AdvancedConfigEditorViewModel.State>,
  vm: AdvancedConfigEditorViewModel,
  onDismiss: () -> Unit,
) {
  TopAppBar(
    title = { Text("Advanced Config") },
    navigationIcon = { AdvancedConfigCloseButton(onDismiss, state) },
    actions = { AdvancedConfigRefreshButton(vm, state) },
  )
}
