/*
 * Renders one identity as a tappable card showing an optional short-name chip, a display name and
 * a shortened public key, with a chevron when the card can navigate. Long-pressing the key copies
 * the full key to the clipboard and posts a confirmation. The confirmation travels from the
 * long-press handler, through a remembered coroutine scope, to a snackbar host that shares one
 * remembered SnackbarHostState. Navigation is gated on both canNavigate and enabled, and the same
 * test decides whether the arrow icon appears.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun IdentityCard(
    name: String,
    shortName: String?,
    publicKey: String,
    canNavigate: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    pending: Boolean = false,
) {
    val clipboard = LocalClipboardManager.current
    // remember keeps one host state across recompositions, so a snackbar queued by the long-press
    // handler is shown by the SnackbarHost emitted at the end of this function.
    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends, so the non-suspending long-press callback needs this scope to launch
    // it; the scope belongs to this composition.
    val scope = rememberCoroutineScope()

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (canNavigate && enabled) {
                    Modifier.clickable(onClick = onClick)
                } else {
                    Modifier
                },
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Short-name chip.
            if (shortName != null) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.secondaryContainer)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // A null shortName removes the chip entirely, while an empty string still
                    // shows the chip with "??" as its label.
                    Text(
                        shortName.ifEmpty { "??" },
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // ifBlank treats whitespace-only names such as "  " as missing, and the italic
                // style below uses the same isBlank test, so the placeholder is always the italic
                // text.
                Text(
                    text = name.ifBlank { "(no name)" },
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    fontStyle = if (name.isBlank()) FontStyle.Italic else FontStyle.Normal,
                )
                // The "Public key" label appears only when there is a key, so the placeholder line
                // below stands without a heading.
                if (publicKey.isNotEmpty()) {
                    Text(
                        "Public key",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    )
                }
                // An empty key shows the placeholder sentence in the default font, and any other
                // key shows truncatedMiddle(16) in monospace; this text is only for display.
                val keyDisplay = if (publicKey.isEmpty()) {
                    "no public key yet"
                } else {
                    publicKey.truncatedMiddle(16)
                }
                // The long-press handler copies the full publicKey, not keyDisplay, and the
                // handler is disabled when the key is empty so the placeholder can never be
                // copied; the plain click is a no-op.
                Text(
                    keyDisplay,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    fontFamily = if (publicKey.isEmpty()) {
                        FontFamily.Default
                    } else {
                        FontFamily.Monospace
                    },
                    modifier = Modifier.combinedClickable(
                        enabled = publicKey.isNotEmpty(),
                        onClick = {},
                        onLongClick = {
                            clipboard.setText(AnnotatedString(publicKey))
                            scope.launch {
                                snackbarHostState.showSnackbar("Public key copied")
                            }
                        },
                    ),
                )
                // pending only adds this hint line and changes nothing else about the card.
                if (pending) {
                    Text(
                        "Pending — Apply to switch identity.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                }
            }

            if (canNavigate && enabled) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowRight,
                    contentDescription = "Open identities",
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                )
            }
        }
    }

    // The host is emitted after the Card in the caller's layout, not inside the card, and displays
    // the copy confirmation queued by the long-press handler.
    SnackbarHost(hostState = snackbarHostState)
}
