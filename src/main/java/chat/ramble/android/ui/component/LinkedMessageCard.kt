/*
 * Shows a clickable preview card for a linked message. The raw body is processed in stages: images
 * are pulled out first, contact links are searched in what remains, and the rest is shown as text.
 * Each stage is wrapped in remember, so it is recomputed only when its input changes. The
 * highlighted flag switches the card to translucent white tones and is also passed to the contact
 * link cards.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.util.MessageContactLinks
import chat.ramble.util.MessageImages

/**
 * Card previewing a linked message: sender header, remaining text,
 * embedded images and contact links.
 */
@Composable
internal fun LinkedMessageCard(
    target: Message,
    contact: Contact?,
    contacts: List<Contact>,
    highlighted: Boolean,
    textColor: Color,
    onClick: (() -> Unit)?,
) {
    // Keyed on the body alone, so the image search runs again only when the message text changes.
    val images = remember(target.body) { MessageImages.find(target.body) }
    val displayBody =
        remember(target.body, images) {
            MessageImages.bodyWithoutImages(target.body, images)
        }
    // Links are searched in the body with the images already removed, so image removal must run
    // before this step.
    val contactLinks = remember(displayBody) { MessageContactLinks.find(displayBody) }
    val displayText =
        remember(displayBody, contactLinks) {
            MessageContactLinks.bodyWithoutLinks(displayBody, contactLinks)
        }

    val cardCorner = RoundedCornerShape(10.dp)
    // When highlighted is true, translucent white is used for the background and the accent bar
    // instead of the theme colours.
    val cardContainer =
        if (highlighted) {
            Color.White.copy(alpha = 0.18f)
        } else {
            MaterialTheme.colorScheme.surface
        }
    val accent =
        if (highlighted) {
            Color.White.copy(alpha = 0.6f)
        } else {
            MaterialTheme.colorScheme.primary
        }

    // The intrinsic minimum height gives the row the height of its tallest child. This lets the
    // accent bar's fillMaxHeight span exactly the content column. The click handler is disabled
    // when onClick is null.
    Row(
        modifier =
            Modifier
                .widthIn(min = 200.dp)
                .clip(cardCorner)
                .background(cardContainer)
                .clickable(enabled = onClick != null) { onClick?.invoke() }
                .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier =
                Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(accent),
        )
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With no contact, the avatar is left out and the header falls back to a fixed
                // sender label.
                if (contact != null) {
                    ContactAvatar(
                        contact = contact,
                        size = 20.dp,
                    )
                }
                Text(
                    text = contact?.displayName ?: "Unknown sender",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = textColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }

            // A message made only of images or links leaves no text, so the text block is skipped.
            if (displayText.isNotEmpty()) {
                // With softWrap off, lines break only at explicit newlines. At most 8 such lines
                // are shown, and a long line ends in an ellipsis.
                Text(
                    text = displayText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = textColor,
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            images.forEach { image -> MessageImageView(image = image) }
            contactLinks.forEach { link ->
                val knownContact =
                    remember(link.contact, contacts) {
                        MessageContactLinks.known(link.contact, contacts)
                    }
                // onClick is null so that a tap anywhere on the preview reaches the whole card's
                // click handler.
                ContactLinkCard(
                    linked = link.contact,
                    contact = knownContact,
                    highlighted = highlighted,
                    textColor = textColor,
                    onClick = null,
                )
            }
        }
    }
}
