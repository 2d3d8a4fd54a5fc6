/*
 * Edits the public channel key as base64 text in a full-width field bound to caller state. The raw
 * string is stored as typed, and nothing here decodes or checks it.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

internal class PublicPskFieldContent(
    private val publicPskB64: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        BasicEditField(
            value = publicPskB64.value,
            onValueChange = { v -> publicPskB64.value = v },
            placeholder = "AQ== for the standard public mesh",
            modifier = Modifier.fillMaxWidth(),
            autoCorrect = false,
            fontFamily = FontFamily.Monospace,
        )
    }
}
