/*
 * Calls the view model's onCleared when this composable leaves composition or when vm changes.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import chat.ramble.viewmodel.AdvancedConfigEditorViewModel

@Composable
internal fun AdvancedConfigDisposable(vm: AdvancedConfigEditorViewModel) {
  DisposableEffect(vm) {
    onDispose { vm.onCleared() }
  }
}
