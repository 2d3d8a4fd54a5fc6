/*
 * Turns each view-model event into a snackbar message; emit suspends until that snackbar is
 * dismissed, so a collector shows events one at a time.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.SnackbarHostState
import chat.ramble.viewmodel.AdvancedConfigEditorViewModel.Event
import kotlinx.coroutines.flow.FlowCollector

internal class AdvancedConfigEventCollector(
  private val snackbarHostState: SnackbarHostState,
) : FlowCollector<Event> {
  override suspend fun emit(value: Event) {
    // Only the two error events add their message text to the snackbar.
    when (value) {
      is Event.Applied -> snackbarHostState.showSnackbar("Config applied — device is rebooting")
      is Event.LoadError -> snackbarHostState.showSnackbar("Load error: ${value.message}")
      is Event.SaveError -> snackbarHostState.showSnackbar("Save error: ${value.message}")
    }
  }
}
