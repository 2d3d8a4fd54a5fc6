/*
 * Holds a frequency in MHz as text and keeps only digits and dots from each edit.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * The filter drops characters but does not check the format: pasting "14,5.2.1" gives "145.2.1",
 * so the text can hold several dots.
 */
@Composable
internal fun NetworkEditFrequencyField(frequencyTextState: MutableState<String>) =
    BasicEditField(
        value = frequencyTextState.value,
        onValueChange = { input -> frequencyTextState.value = input.filter { it.isDigit() || it == '.' } },
        modifier = Modifier.fillMaxWidth(),
        suffix = "MHz",
        keyboardType = KeyboardType.Decimal,
    )
