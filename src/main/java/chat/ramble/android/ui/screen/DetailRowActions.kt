/*
 * Draws up to two 24dp icon buttons at the end of a row. An info button appears when the contact's
 * key is flagged low-entropy, and a copy button appears when a public key is present. The info
 * button only sets the shared showLowEntropyInfo flag, leaving the reaction to whoever reads it.
 * The copy button puts the full key text on the clipboard.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact
import chat.ramble.util.PublicKeyDisplay

/** Trailing actions of the public key row: low-entropy warning and copy-to-clipboard. */
internal class DetailRowActions(
    private val contact: Contact,
    private val hasPublicKey: Boolean,
    private val clipboardManager: ClipboardManager,
    private val showLowEntropyInfo: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (contact.hasLowEntropyKey)
        {
            // Has no keys, so the first lambda is kept at this call site. It only sets the flag to
            // true, and nothing here sets it back to false.
            val onInfoClick = remember<() -> Unit> {
                { showLowEntropyInfo.value = true }
            }
            IconButton(onClick = onInfoClick, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Filled.Info, contentDescription = null)
            }
        }
        if (hasPublicKey)
        {
            // Keyed on the contact and the clipboard manager, so the copied text follows the
            // contact currently shown.
            val onCopyClick = remember<() -> Unit>(contact, clipboardManager) {
                {
                    // When PublicKeyDisplay.full returns null for this key and protocol, the click
                    // does nothing and the clipboard is left as it was.
                    PublicKeyDisplay.full(contact.publicKey, contact.protocol)?.let { fullKey ->
                        clipboardManager.setText(AnnotatedString(fullKey))
                    }
                }
            }
            IconButton(onClick = onCopyClick, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Filled.ContentCopy, contentDescription = null)
            }
        }
    }
}
