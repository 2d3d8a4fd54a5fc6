/*
 * Picks a network's colour: a switch between the protocol's default colour (null) and a custom
 * one, and a row of palette swatches that choose the custom colour while the switch is on.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.NetworkColors

/**
 * A null color means the protocol default is in use, and enabled tells whether a custom colour is
 * on. The caller holds both values and feeds back whatever onColorChange reports, so this row
 * keeps no state of its own.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NetworkColorRow(
    color: Int?,
    enabled: Boolean,
    defaultForProtocol: Int,
    onColorChange: (Int?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The preview dot shows the custom colour, or falls back to the protocol default when
            // color is null.
            Box(Modifier.size(20.dp).clip(CircleShape).background(Color(color ?: defaultForProtocol)))
            Text(
                "Custom colour",
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
            )
            // Switching on starts from the protocol default; switching off returns to it.
            Switch(checked = enabled, onCheckedChange = { on -> onColorChange(if (on) defaultForProtocol else null) })
        }
        // While the switch is off, the swatches are drawn at 0.38 alpha and their clicks are
        // disabled, though they still show.
        FlowRow(
            modifier = Modifier.alpha(if (enabled) 1f else 0.38f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (argb in NetworkColors.PALETTE) {
                // A swatch counts as chosen only while the switch is on and its value equals color
                // exactly. A custom colour missing from the palette marks no swatch. Switching on
                // picks the protocol default, so that swatch is marked only if the default is in
                // the palette.
                val chosen = enabled && argb == color
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(Color(argb))
                        .border(
                            width = if (chosen) 3.dp else 1.dp,
                            color = if (chosen) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outlineVariant,
                            shape = CircleShape,
                        )
                        .semantics {
                            // %08X prints the Int as eight hex digits, two's complement for
                            // negatives. For example, 0xFF2196F3 is announced as "Colour
                            // FF2196F3".
                            contentDescription = "Colour %08X".format(argb)
                            // This exposes the chosen swatch to accessibility services as
                            // selected.
                            selected = chosen
                        }
                        .clickable(enabled = enabled) { onColorChange(argb) },
                )
            }
        }
    }
}
