/*
 * Places a SnackbarHost for the given state; messages shown on that same SnackbarHostState appear
 * here.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun AdvancedConfigSnackbarHost(snackbarHostState: SnackbarHostState) {
  SnackbarHost(hostState = snackbarHostState)
}
