/*
 * Renders a Material 3 top app bar titled "Message" with a back button that calls onBack and an
 * action that copies the message link. The caller owns both states: messageLink controls the
 * action, and linkCopied, set true after a copy, swaps its icon and label to a check mark, and
 * nothing here sets it back to false.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Top bar with back navigation and link-to-clipboard. The link action only
 * appears once a share URL exists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MessageDetailTopBar(
    onBack: () -> Unit,
    messageLink: State<String?>,
    clipboardManager: ClipboardManager,
    linkCopied: MutableState<Boolean>,
) {
    // TopAppBar is an experimental Material 3 API, so the opt-in above is required.
    TopAppBar(
        title = { Text("Message") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                )
            }
        },
        actions = {
            val link = messageLink.value
            if (link != null) {
                // The click copies the captured local link, the non-null value read in this
                // composition.
                IconButton(
                    onClick = {
                        clipboardManager.setText(AnnotatedString(link))
                        linkCopied.value = true
                    },
                ) {
                    // Because linkCopied.value is read here, setting it in onClick recomposes this
                    // icon.
                    Icon(
                        if (linkCopied.value) Icons.Default.Check else Icons.Default.Link,
                        contentDescription = if (linkCopied.value) "Copied" else "Copy link to this message",
                    )
                }
            }
        },
    )
}
