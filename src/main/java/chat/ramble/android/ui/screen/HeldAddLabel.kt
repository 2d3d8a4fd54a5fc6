/*
 * Labels an add button. With a held contact it reads "Add anyway" in the theme's error colour,
 * otherwise "Add" in the inherited content colour.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import chat.ramble.domain.model.Contact

@Composable
internal fun RowScope.HeldAddLabel(held: Contact?) =
    Text(
        text = if (held != null) "Add anyway" else "Add",
        color = if (held != null) MaterialTheme.colorScheme.error else Color.Unspecified,
    )
