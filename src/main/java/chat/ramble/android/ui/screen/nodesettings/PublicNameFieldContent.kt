/*
 * Edits the public channel name in a full-width text field bound to caller state. Each change
 * replaces the stored string as typed, with no trimming or checks here.
 */
package chat.ramble.android.ui.screen.nodesettings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class PublicNameFieldContent(
    private val publicName: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        BasicEditField(
            value = publicName.value,
            onValueChange = { v -> publicName.value = v },
            placeholder = "LongFast",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
