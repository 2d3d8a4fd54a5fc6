/*
 * Adds extra path corpora to the contact's flow evidence. It attaches the shared corpus and, for
 * MeshCore or APRS contacts only, a normalized outbound path.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.TimestampedPath
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.normalizeOutboundPath

internal fun combineFlowEvidence(
    base: ContactDetailViewModel.CombinedFlowEvidence,
    outboundPath: List<String>?,
    corpus: MeshCorePathCorpus,
    corpora: Pair<List<TimestampedPath>, List<TimestampedPath>>,
): ContactDetailViewModel.CombinedFlowEvidence {
    val withCorpora = base.copy(
        inbound = base.inbound + corpora.first,
        outbound = base.outbound + corpora.second,
    )
    // With no contact, the merged lists are returned, but outboundPath and corpus keep their base
    // values.
    val contact = withCorpora.contact ?: return withCorpora
    // For example, an APRS contact with an empty path gives null. A path that normalizes to an
    // empty list also becomes null.
    val normalized = when {
        outboundPath == null -> null
        contact.protocol != NodeProtocol.MESHCORE && contact.protocol != NodeProtocol.APRS -> null
        outboundPath.isEmpty() -> null
        else -> normalizeOutboundPath(outboundPath, contact)?.takeIf { it.isNotEmpty() }
    }
    return withCorpora.copy(saved = normalized, corpus = corpus)
}
