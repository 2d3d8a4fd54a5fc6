package chat.ramble.android.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.ramble.viewmodel.ContactSortOrder

// Icon content for the sort toggle button; the tint falls back to Icon's default.
private fun sortIconContent(
    sortOrder: ContactSortOrder,
): @Composable () -> Unit = {
    Icon(
        imageVector = sortIcon(sortOrder),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
