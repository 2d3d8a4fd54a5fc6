/*
 * Clears the beacon view model's prefill when the Compose DisposableEffect returning this result
 * is disposed.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import chat.ramble.viewmodel.MeshBeaconViewModel

class NetworksScreenBeaconPrefillDisposal(
    private val beaconVm: MeshBeaconViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        beaconVm.clearPrefill()
    }
}
