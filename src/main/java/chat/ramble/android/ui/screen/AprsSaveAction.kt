/*
 * Renders the title-bar save button. It reads the edit form's current values from shared
 * MutableState holders and passes them to the view model's save. On success the callback navigates
 * back. On failure the error text goes into errorState. The button is enabled only while a symbol
 * is chosen.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import chat.ramble.android.R
import chat.ramble.domain.model.AprsBeaconMode
import chat.ramble.protocol.aprs.AprsSymbol
import chat.ramble.viewmodel.AprsIdentityEditViewModel

/**
 * Action « Enregistrer » de la barre de titre. Le bouton « Enregistrer » est désactivé tant
 * qu'aucun symbole n'est choisi.
 */
@Composable
internal fun RowScope.AprsSaveAction(
    vm: AprsIdentityEditViewModel,
    onBack: () -> Unit,
    symbolState: MutableState<AprsSymbol?>,
    ssidState: MutableState<Int>,
    noGateState: MutableState<Boolean>,
    beaconModeState: MutableState<AprsBeaconMode>,
    fixedLatE7State: MutableState<Int?>,
    fixedLonE7State: MutableState<Int?>,
    ambiguityState: MutableState<Int>,
    intervalSState: MutableState<Int>,
    errorState: MutableState<String?>,
) {
    val hasSymbol = symbolState.value != null
    // The lambda is keyed only on vm and onBack and reads the state values at click time. Edits
    // made after it was created are therefore still saved without rebuilding it.
    val onSave = remember(vm, onBack) {
        {
            val sym = symbolState.value
            // This repeats the enabled check because save needs a non-null symbol.
            if (sym != null) {
                vm.save(
                    ssidState.value,
                    sym,
                    noGateState.value,
                    beaconModeState.value,
                    fixedLatE7State.value,
                    fixedLonE7State.value,
                    ambiguityState.value,
                    intervalSState.value,
                ) { e -> if (e == null) onBack() else errorState.value = e }
            }
        }
    }
    TextButton(onClick = onSave, enabled = hasSymbol) {
        Text(stringResource(R.string.common_save))
    }
}
