/*
 * Shows a scrollable alert dialog for one ping, listing the other party, the network when known,
 * the send time and the status, plus round-trip time and inbound SNR only when present. Direction
 * comes from whether the ping has a recipient id, and that one chosen id drives both the name row
 * and the contact summary at the bottom. Names are found by a linear search of the contact list,
 * with a short id suffix as the fallback. The Close button and an outside dismissal both call
 * onDismiss.
 */
package chat.ramble.android.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.ramble.domain.model.ChatItem
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.TracerouteStatus

/**
 * Modal dialog showing the details of a ping event: direction,
 * the other party, network, status, round-trip time, and inbound SNR.
 *
 * @param ping The ping item to display.
 * @param contacts Known contacts used to resolve display names.
 * @param nodeShortName Short name of the connected node.
 * @param nodeNetworkName Network name of the connected node.
 * @param onDismiss Dismiss callback.
 */
@Composable
fun PingDetailDialog(
    ping: ChatItem.Ping,
    contacts: List<Contact>,
    nodeShortName: String,
    nodeNetworkName: String,
    onDismiss: () -> Unit,
    onContactTapped: ((Contact) -> Unit)? = null,
) {
    // Direction is determined by whether toContactId is set.
    val outbound = ping.toContactId != null
    // Outbound pings point at the recipient and inbound pings at the sender, so the summary row
    // always shows the other party.
    val otherContactId = if (outbound) ping.toContactId else ping.fromContactId
    // This is null when the id is missing or matches no contact, and then the summary row at the
    // bottom is left out.
    val otherContact = contactById(contacts, otherContactId)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = { Text(text = "Ping details") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (outbound) {
                    TracerouteDetailRow("To", value = resolveName(contacts, ping.toContactId))
                } else {
                    TracerouteDetailRow("From", value = resolveName(contacts, ping.fromContactId))
                }
                if (nodeNetworkName.isNotEmpty()) {
                    TracerouteDetailRow("Network", value = nodeNetworkName)
                }
                TracerouteDetailRow("Sent", value = detailTimestampLabel(ping.timestampMs))

                // The when has no else branch, so it compiles only while it covers every
                // TracerouteStatus value.
                val statusLabel = when (ping.status) {
                    TracerouteStatus.PENDING -> "Pending"
                    TracerouteStatus.SENT -> "Sent"
                    TracerouteStatus.RECEIVED -> "Received"
                    TracerouteStatus.TIMED_OUT -> "Timed out"
                }
                TracerouteDetailRow("Status", value = statusLabel)
                val rtt = ping.roundTripMs
                if (rtt != null) {
                    TracerouteDetailRow(
                        "Round-trip time",
                        value = formatDuration(rtt),
                    )
                }
                val rxSnr = ping.rxSnr
                if (rxSnr != null) {
                    // Formatting uses the default locale, so 7.26 shows as "7.3 dB" and may use a
                    // comma as the decimal separator.
                    TracerouteDetailRow(
                        "Inbound SNR",
                        value = "%.1f dB".format(rxSnr),
                    )
                }

                Spacer(Modifier.height(8.dp))
                if (otherContact != null) {
                    val otherName = resolveName(contacts, otherContactId)
                    // onClick stays null when no onContactTapped was given; otherwise the wrapper
                    // passes the resolved otherContact to it.
                    ContactSummaryRow(
                        contact = otherContact,
                        primary = otherName,
                        onClick = onContactTapped?.let { { it(otherContact) } },
                    )
                }
            }
        },
    )
}

/**
 * Returns "unknown" for a null id. Otherwise it uses the matching contact's shortName, or for id
 * "node:1234" with no match, "!1234". An id without a colon is kept whole.
 */
private fun resolveName(contacts: List<Contact>, contactId: String?): String {
    if (contactId == null) return "unknown"
    return contacts.firstOrNull { it.id == contactId }?.shortName ?: "!${contactId.substringAfterLast(":")}"
}

/**
 * Returns the first contact whose id equals contactId, or null when the id is null or nothing
 * matches.
 */
private fun contactById(contacts: List<Contact>, contactId: String?): Contact? =
    contactId?.let { id -> contacts.firstOrNull { it.id == id } }
