/*
 * Builds the contact-detail routing badge from the contact's normalized saved outbound path,
 * whether the saved path line is confirmed, and the last outgoing message's send state.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SendState
import chat.ramble.domain.relay.PathFlow
import chat.ramble.domain.relay.normalizeOutboundPath

/**
 * Badge for the outbound path: "Direct", a hop count ("1 hop", "2 hops"), or "Flood"
 * when no usable saved path exists.
 */
internal suspend fun ContactDetailViewModel.outboundPathBadge(
    contact: Contact?,
    savedOutboundPath: List<String>?,
    savedPathLine: PathFlow,
    lastOutboundState: SendState?,
): OutboundPathBadge? {
    contact ?: return null
    val protocol = contact.protocol ?: return null
    val stored = savedOutboundPath
        ?.let { normalizeOutboundPath(it, contact) }
    // For MeshCore an empty path counts as no path and falls through to Flood, while other
    // protocols treat an empty path as Direct.
    val hops = stored?.takeIf { it.isNotEmpty() || protocol != NodeProtocol.MESHCORE }
    if (hops == null) {
        // No warning when nothing was sent yet, or the last outgoing message has no
        // state, is still sending or was delivered.
        val showWarn = when (lastOutboundState) {
            null, SendState.NONE, SendState.DELIVERED, SendState.SENDING -> false
            else -> true
        }
        return OutboundPathBadge("Flood", warn = showWarn)
    }
    val label = when {
        hops.isEmpty() -> "Direct"
        else -> "${hops.size} hop${if (hops.size == 1) "" else "s"}"
    }
    val confirmed = savedPathLine.savedOutboundLine()?.confirmed == true
    // Warns only on a multi-hop path the saved line has not confirmed, so two unconfirmed hops
    // give "2 hops" with warn set, while Direct never warns.
    return OutboundPathBadge(label, warn = !confirmed && hops.isNotEmpty())
}
