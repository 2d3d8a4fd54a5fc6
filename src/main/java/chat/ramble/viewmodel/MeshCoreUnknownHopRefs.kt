/*
 * For each hop of a MeshCore path, gives a reference to an unknown repeater when that hop's
 * resolution has an unknown candidate. The reference is keyed by the room's network id and by a
 * prefix that is worked out from the hops, the corpus and the contacts.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.domain.relay.MeshCoreHopResolution
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.unknownRepeaterPrefixForHop

/** One row per pathNodeIds entry, null for hops without an unknown candidate. */
internal fun meshCoreUnknownHopRefs(
    message: Message?,
    room: Node?,
    hopResolutions: List<MeshCoreHopResolution>,
    corpus: MeshCorePathCorpus,
    networkContacts: List<Contact>,
): UnknownHopRefs {
    // A null room, or a room without a network, gives EMPTY.
    val networkId = room?.network?.id ?: return UnknownHopRefs.EMPTY
    val hops = message?.pathNodeIds.orEmpty()
    // The index selects the hop for the prefix, so resolutions must match the hops one to one. For
    // example, 3 hops with 0 resolutions gives EMPTY.
    if (room.protocol != NodeProtocol.MESHCORE || hopResolutions.size != hops.size) {
        return UnknownHopRefs.EMPTY
    }
    // The entries keep their positions, so a hop with no unknown candidate leaves null at its
    // index.
    return UnknownHopRefs(
        hopResolutions.mapIndexed { index, resolution ->
            resolution.candidates
                .any { it.isUnknown }
                .takeIf { it }
                ?.let {
                    UnknownRepeaterRef(
                        networkId = networkId,
                        prefix = unknownRepeaterPrefixForHop(hops, index, corpus, networkContacts),
                    )
                }
        },
    )
}
