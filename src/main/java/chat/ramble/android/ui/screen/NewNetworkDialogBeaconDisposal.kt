/*
 * Clears the beacon view model's prefill once Compose disposes the dialog's DisposableEffect, on
 * leaving composition or key change.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import chat.ramble.viewmodel.MeshBeaconViewModel

class NewNetworkDialogBeaconDisposal(
    private val beaconVm: MeshBeaconViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        beaconVm.clearPrefill()
    }
}
