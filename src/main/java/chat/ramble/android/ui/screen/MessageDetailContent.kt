/*
 * Builds the composable body of a card that shows a message's relay path: a title row with an
 * optional internet-service badge, an optional explanatory note, then one contact row per relay
 * hop. The function itself reads no state; it returns a lambda that reads each State's value only
 * when it is composed, so the card recomposes when the node, contacts, presence, fingerprints or
 * self position change. For each hop, messageRelayResolution picks a candidate contact and a
 * confidence, and that result drives the label, caption, click target and avatar fallback.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import chat.ramble.android.ui.component.ContactSummaryRow
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.model.RelayInfo
import chat.ramble.domain.model.SelfPosition
import chat.ramble.domain.relay.RelayConfidence
import chat.ramble.domain.relay.internetRelayNote
import chat.ramble.domain.relay.internetServiceName
import chat.ramble.domain.relay.messageRelayResolution
import chat.ramble.domain.relay.relayLabel
import chat.ramble.domain.relay.txAttemptsLabel

/** Card body listing the relays a message passed through, one row per hop. */
@Composable
@Suppress("LongParameterList")
internal fun rememberMessageDetailContent(
    message: Message,
    relayHops: List<RelayInfo>,
    sectionTitle: String,
    nodeState: State<Node?>,
    contactsState: State<List<Contact>>,
    restrictToContactIdsState: State<Set<String>?>,
    relayPresenceState: State<Map<String, ContactNetworkPresence>>,
    relayByteFingerprintsState: State<Map<String, RelayByteFingerprint>>,
    selfPositionState: State<SelfPosition?>,
    onNavigateToContactDetail: ((String) -> Unit)?,
): @Composable (ColumnScope.() -> Unit) = {
    val node = nodeState.value
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(sectionTitle, style = MaterialTheme.typography.titleSmall)
            // The weighted spacer pushes the badge to the end of the title row.
            Spacer(Modifier.weight(1f))
            // The same check is repeated below for the note, so the badge and the note always
            // appear together.
            if (message.internetRelayedOverRf(node?.protocol)) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon is decorative and has no content description; the service name text
                    // beside it carries the meaning.
                    Icon(
                        imageVector = Icons.Outlined.Public,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(3.dp))
                    Text(
                        text = internetServiceName(node?.protocol),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        val contacts = contactsState.value
        val restrictToContactIds = restrictToContactIdsState.value
        val relayPresence = relayPresenceState.value
        val relayByteFingerprints = relayByteFingerprintsState.value
        // Outgoing messages pass null, so only incoming messages give the resolver and the label a
        // sender contact id.
        val senderContactIdForRelayResolution = if (message.isOutgoing) null else message.fromContactId
        if (message.internetRelayedOverRf(node?.protocol)) {
            Text(
                text = internetRelayNote(node?.protocol),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Rows follow the order of relayHops; an empty list leaves only the title and the optional
        // note.
        relayHops.forEach { relay ->
            val protocol = node?.protocol
            // The fingerprint lookup key is the lowercased last two hex characters of the relay
            // id, the same suffix used for the Meshtastic label below.
            val resolution = messageRelayResolution(
                relay = relay,
                nodeProtocol = protocol,
                contacts = contacts,
                restrictToContactIds = restrictToContactIds,
                relayPresence = relayPresence,
                senderContactId = senderContactIdForRelayResolution,
                fingerprint = relayByteFingerprints[relay.hexId.lowercase().takeLast(2)],
                selfPosition = selfPositionState.value,
            )
            // Low-confidence matches are not attributed to a contact.
            val contact = resolution.contact
                .takeIf { resolution.confidence != RelayConfidence.LOW }
            // Meshtastic hops with no attributed contact, including low-confidence matches, show
            // only the id suffix; every other case goes through relayLabel, which gets neither the
            // fingerprint nor the self position.
            val relayLabel = if (contact == null &&
                protocol == NodeProtocol.MESHTASTIC
            ) {
                // For example, "A1B2C3D4" becomes "d4" and then "D4"; an id shorter than two
                // characters is used whole.
                relay.hexId.lowercase().takeLast(2).uppercase()
            } else {
                relayLabel(
                    hexId = relay.hexId,
                    nodeProtocol = protocol,
                    contacts = contacts,
                    restrictToContactIds = restrictToContactIds,
                    relayPresence = relayPresence,
                    excludeContactId = senderContactIdForRelayResolution,
                )
            }
            // Parts that are present are joined with a middle dot, for example "-97 dBm · 7.5 dB
            // SNR · 1 hop · 2 other possible"; when no part is present the caption is null rather
            // than an empty string.
            val caption = buildList {
                relay.rssi?.let { add("$it dBm") }
                // String.format uses the default locale, so the decimal separator can be a comma.
                relay.snr?.let { add("%.1f".format(it) + " dB SNR") }
                // Hop counts are shown only for incoming messages.
                if (!message.isOutgoing) {
                    relay.hops?.let { add("$it hop" + if (it == 1) "" else "s") }
                }
                relay.txAttempts?.let { add(txAttemptsLabel(it)) }
                if (resolution.alternativeCount > 0) {
                    add("${resolution.alternativeCount} other possible")
                }
            }.joinToString(" \u00b7 ").takeIf { it.isNotEmpty() }
            // onClick is non-null only when a contact was attributed and a navigation callback
            // exists; remember, keyed on both, keeps the same click lambda across recompositions.
            ContactSummaryRow(
                contact = contact,
                primary = relayLabel,
                secondary = caption,
                onClick = contact?.id?.let { resolvedContactId ->
                    onNavigateToContactDetail?.let { action ->
                        remember(action, resolvedContactId) { { action(resolvedContactId) } }
                    }
                },
                trailingLabel = if (
                    protocol == NodeProtocol.MESHCORE && contact == null
                ) {
                    "?"
                } else {
                    // Only unresolved MeshCore hops force the "?" avatar; null leaves the fallback
                    // to ContactSummaryRow.
                    null
                },
            )
        }
    }
}
