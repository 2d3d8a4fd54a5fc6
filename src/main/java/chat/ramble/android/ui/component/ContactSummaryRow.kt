/*
 * One row naming a contact (or a node we only know by a label): avatar, primary text, an optional
 * secondary line and an optional line naming the likeliest match of an ambiguous hop. Without a
 * contact the avatar is a neutral circle. A trailing label (such as "?" for an unresolved hop)
 * stands at the end of the row; otherwise a clickable row ends in a chevron.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact

/**
 * The contact avatar and the neutral placeholder circle both use this size, so rows with and
 * without a contact line up.
 */
private val SUMMARY_AVATAR_SIZE = 36.dp

/**
 * Passing no onClick makes the row inert and drops the chevron; trailingLabel and ambiguityDetail
 * are shown only when non-null.
 */
@Composable
fun ContactSummaryRow(
    contact: Contact?,
    primary: String,
    secondary: String? = null,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    trailingLabel: String? = null,
    ambiguityDetail: String? = null,
) {
    // then() adds the click handler only when onClick exists, so an inert row has no ripple or tap
    // target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (contact != null) {
            // showPresence is turned off here, so the avatar carries no presence mark in this
            // compact row.
            ContactAvatar(contact, size = SUMMARY_AVATAR_SIZE, showPresence = false)
        } else {
            // The placeholder circle keeps the text column at the same start position as rows that
            // have an avatar.
            Box(
                modifier = Modifier
                    .size(SUMMARY_AVATAR_SIZE)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )
        }
        // Weight 1 gives the text every width left over, so the trailing label or chevron always
        // sits at the far end.
        Column(modifier = Modifier.weight(1f)) {
            // The primary text is kept to one line and ellipsised.
            Text(
                primary,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The secondary text may wrap to two lines before being ellipsised, unlike the other
            // lines.
            secondary?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The italic small style sets the likeliest-match line apart from the secondary text
            // above it.
            ambiguityDetail?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.labelSmall,
                    fontStyle = FontStyle.Italic,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A trailing label takes the place of the chevron even on a clickable row; the row stays
        // clickable.
        if (trailingLabel != null) {
            Text(
                trailingLabel,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (onClick != null) {
            // The chevron is decorative, so it has no content description.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
