/*
 * Shows a badge count as text and caps anything above 99: a count of 100 shows "99+", while 99
 * shows "99".
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RailNavBadgeContent( private val badgeCount: Int) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (badgeCount > 99) "99+" else badgeCount.toString())
    }
    
}
