/*
 * Maps each channel notification level to the label and icons that menus and notification-settings
 * rows show. Every `when` is exhaustive with no else branch, so adding a level stops compilation
 * until each mapping handles it. The row icon reuses the menu icon, so the two icon sets stay in
 * step.
 */
package chat.ramble.android.ui.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.ui.graphics.vector.ImageVector

import chat.ramble.domain.model.ChannelNotificationLevel

// Presentation metadata for [ChannelNotificationLevel]: the icon/label mapping the
// menu and notification-settings rows render.

/** Row label for the level. */
fun ChannelNotificationLevel.label(): String = when (this) {
    ChannelNotificationLevel.ALL -> "All"
    ChannelNotificationLevel.MENTIONS -> "Mentions"
    ChannelNotificationLevel.NONE -> "None"
    ChannelNotificationLevel.MUTE -> "Muted"
}

/** Menu-item icon. */
fun ChannelNotificationLevel.menuIcon(): ImageVector = when (this) {
    ChannelNotificationLevel.ALL -> Icons.Default.Notifications
    ChannelNotificationLevel.MENTIONS -> Icons.Default.AlternateEmail
    ChannelNotificationLevel.NONE -> Icons.Default.NotificationsNone
    ChannelNotificationLevel.MUTE -> Icons.Default.NotificationsOff
}

/** Row leading icon; [ChannelNotificationLevel.MENTIONS] shows none. */
fun ChannelNotificationLevel.rowIcon(): ImageVector? = when (this) {
    // Callers must handle the null and leave the leading slot empty. ALL, NONE and MUTE fall
    // through to their menu glyph.
    ChannelNotificationLevel.MENTIONS -> null
    else -> menuIcon()
}
