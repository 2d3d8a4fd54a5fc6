/*
 * Renders a back-arrow icon button that calls onBack when tapped, with a localized content
 * description.
 */
package chat.ramble.android.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import chat.ramble.android.R

@Composable
internal fun NavigationIconContent(onBack: () -> Unit) {
    // The auto-mirrored arrow flips direction in right-to-left layouts.
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_back),
        )
    }
}
