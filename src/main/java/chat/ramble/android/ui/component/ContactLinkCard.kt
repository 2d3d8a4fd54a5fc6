/*
 * Draws a tappable card for a linked contact: an avatar, the name, a protocol label with its
 * target list, and a trailing icon. All shown data comes from the local contact when one exists,
 * and from the linked one otherwise. Whether the local contact exists also picks the wording,
 * icon, size and tint, giving either an "open" or an "add" state. Without an onClick handler the
 * card is not clickable.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactCategory
import chat.ramble.domain.model.label

/**
 * Card for a linked contact. Shows the local [contact] when it is known, otherwise [linked].
 *
 * @param contact The resolved local contact, or `null` when it is not in this account yet.
 */
@Composable
fun ContactLinkCard(
    linked: Contact,
    contact: Contact?,
    highlighted: Boolean,
    textColor: Color,
    onClick: (() -> Unit)?,
  ) {
  val shown = contact ?: linked
  // Only infrastructure contacts go to "Nodes"; any other category goes to "Contacts". For
  // example, an unknown infrastructure contact reads "add to Nodes".
  val listName = if (shown.category == ContactCategory.INFRASTRUCTURE) "Nodes" else "Contacts"
  val shape = RoundedCornerShape(10.dp)
  // The highlighted state uses translucent white over whatever lies behind the card instead of the
  // theme surface colour.
  val bg =
    if (highlighted) Color.White.copy(alpha = 0.18f)
    else MaterialTheme.colorScheme.surface
  // Modifier order matters here: clip comes before background so the fill gets rounded corners,
  // and clickable comes before padding so the touch area includes the padding.
  Row(
    modifier =
      Modifier.widthIn(min = 200.dp)
        .clip(shape)
        .background(bg)
        .clickable(enabled = onClick != null) { onClick?.invoke() }
        .padding(8.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    ContactAvatar(contact = shown, size = 32.dp)
    // With fill = false the column only takes what its text needs, up to its weighted share, so
    // long text ellipsizes instead of pushing the icon out.
    Column(modifier = Modifier.weight(1f, fill = false)) {
      Text(
        text = shown.displayName,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold,
        color = textColor,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // For example, a known contact on a protocol labelled X reads "X · in Contacts".
      val whereTo = if (contact != null) "in" else "add to"
      Text(
        text = "${shown.protocol.label} · $whereTo $listName",
        style = MaterialTheme.typography.bodySmall,
        color = textColor.copy(alpha = 0.75f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
    // Next to the column's 1f, this weight gives the spacer only a negligible share of the
    // weighted width.
    Spacer(Modifier.weight(0.001f))
    // The open state shows a 20dp arrow at 0.6 alpha. The add state shows a 22dp plus-circle at
    // full opacity.
    Icon(
      if (contact != null) Icons.AutoMirrored.Filled.KeyboardArrowRight
      else Icons.Filled.AddCircle,
      contentDescription = if (contact != null) "Open ${shown.displayName}" else "Add ${shown.displayName}",
      modifier = Modifier.size(if (contact != null) 20.dp else 22.dp),
      tint = textColor.copy(alpha = if (contact != null) 0.6f else 1f),
    )
  }
}
