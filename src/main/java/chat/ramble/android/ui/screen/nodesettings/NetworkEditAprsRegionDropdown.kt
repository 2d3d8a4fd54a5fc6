/*
 * Offers the APRS regions plus a null "Local frequency" choice in a dropdown, and writes only to
 * the caller's frequency text.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.ramble.protocol.aprs.AprsRegion

@Composable
internal fun NetworkEditAprsRegionDropdown(
    aprsRegion: AprsRegion?,
    frequencyTextState: MutableState<String>,
) {
    // Picking a region replaces the text with its frequency converted from Hz to MHz, while
    // picking null leaves the typed text as it is.
    DropdownChoice(
        selected = aprsRegion,
        options = AprsRegion.entries + listOf(null),
        optionLabel = { it?.label ?: "Local frequency" },
        onSelect = {
            if (it != null) frequencyTextState.value = hzToMhzString(it.frequencyHz)
        },
    )
}
