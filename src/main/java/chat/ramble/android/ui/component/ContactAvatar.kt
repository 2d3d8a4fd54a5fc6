/*
 * Draws a contact's avatar: its label on the contact's palette colour (shifted per contact), or on
 * the theme's container colour for contacts without one; infrastructure is a rounded square, every
 * other contact a circle. An APRS contact shows its symbol's glyph instead of the label. A small
 * green dot marks a contact heard in the last 15 minutes unless showPresence is false.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import chat.ramble.android.ui.util.avatarBackgroundColors
import chat.ramble.android.ui.util.avatarLightTextIndices
import chat.ramble.android.ui.util.imageVector
import chat.ramble.android.ui.util.shiftAvatarColor
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactCategory

/** A contact heard within this window shows the presence dot. */
private const val PRESENCE_WINDOW_MS = 15 * 60 * 1000L

@Composable
fun ContactAvatar(
    contact: Contact,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = TextUnit.Unspecified,
    showPresence: Boolean = true,
) {
    val index = contact.avatarColorIndex
    val background = remember(contact.hexUserId, contact.protocol, index) {
        if (index >= 0) {
            shiftAvatarColor(
                avatarBackgroundColors[index],
                contact.avatarHueShift,
                contact.avatarSaturationShift,
                contact.avatarBrightnessShift,
            )
        } else {
            null
        }
    } ?: MaterialTheme.colorScheme.secondaryContainer
    val textColor = when {
        index < 0 -> MaterialTheme.colorScheme.onSecondaryContainer
        index in avatarLightTextIndices -> Color.White
        else -> Color.Black
    }
    val shape = if (contact.category == ContactCategory.INFRASTRUCTURE) RoundedCornerShape(size * 0.22f) else CircleShape
    // Text scales with the avatar: 40 dp gives 14 sp, a four-letter label a little less.
    val label = contact.avatarLabel
    val textSize = if (fontSize != TextUnit.Unspecified) fontSize else (size.value * (if (label.length > 3) 0.28f else 0.36f)).sp
    Box(modifier = modifier.size(size)) {
        Box(
            modifier = Modifier.size(size).clip(shape).background(background),
            contentAlignment = Alignment.Center,
        ) {
            val icon = contact.aprsIcon
            if (icon != null) {
                Icon(icon.imageVector(), contentDescription = contact.displayName, tint = textColor, modifier = Modifier.size(size * 0.6f))
            } else {
                Text(
                    text = label,
                    color = textColor,
                    fontSize = textSize,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                )
            }
        }
        if (showPresence && contact.lastSeenMs > 0 && System.currentTimeMillis() - contact.lastSeenMs < PRESENCE_WINDOW_MS) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.25f)
                    .clip(CircleShape)
                    .background(Color(0xFF4CAF50))
                    .border(1.dp, MaterialTheme.colorScheme.surface, CircleShape),
            )
        }
    }
}
