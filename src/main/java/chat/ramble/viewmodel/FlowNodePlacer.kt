/*
 * Bundles the contact, the contact list, the node and the distance unit, unchanged, into the view
 * model's placer input holder, and turns those inputs into the placer that maps a flow node to a
 * map position and the contact it stands for.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DistanceUnit
import chat.ramble.domain.model.Node
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.SelfPosition
import chat.ramble.domain.relay.MeshCorePathCorpus
import chat.ramble.domain.relay.PathFlowNodeKind
import chat.ramble.domain.relay.meshCoreHopResolver

internal fun placerInputs(
    contact: Contact?,
    contacts: List<Contact>,
    node: Node?,
    unit: DistanceUnit,
): ContactDetailViewModel.PlacerInputs = ContactDetailViewModel.PlacerInputs(contact, contacts, node, unit)

/**
 * Builds the flow-node placer from the combined inputs: each flow node is mapped to a
 * map position and the [Contact] it stands for.
 *
 * The local node is placed at the position of the contact carrying its hex id, falling
 * back to the node's fixed position (stored as raw E7 ints on the node).
 */
internal fun ContactDetailViewModel.Companion.flowNodePlacer(
    inputs: ContactDetailViewModel.PlacerInputs,
    liveKeyless: Set<String>?,
    corpus: MeshCorePathCorpus,
): ContactDetailViewModel.FlowNodePlacement {
    val (curr, nodes, mesh, distanceUnit) = inputs
    val protocol = curr?.protocol
    // With no current contact the protocol is null, so only contacts whose protocol is also null
    // are kept.
    val placerNodes = nodes.filter { it.protocol == protocol }
    val myContact: Contact? = mesh?.let { m ->
        placerNodes.firstOrNull { it.hexUserId.equals(m.hexId, ignoreCase = true) }
    }
    // Fixed coordinates are used only when the matched contact has no position, and fromFixed may
    // still yield null.
    val myPosition =
        myContact?.position
            ?: mesh?.let {
                SelfPosition
                    .fromFixed(it.fixedLatitudeE7, it.fixedLongitudeE7)
                    ?.position
            }

    // Built once and shared by every MeshCore lookup; the current contact's id marks the terminal
    // end of the path.
    val hopResolver = meshCoreHopResolver(
        contacts = placerNodes,
        restrictToContactIds = liveKeyless,
        excludeContactId = curr?.id,
        corpus = corpus,
    )

    // MeshCore hop labels are short prefixes, not unique Contact keys, so an
    // ambiguous label resolves to no contact. Resolutions are memoized per
    // label for this placer's lifetime.
    val resolvedHopCache = HashMap<String, Contact?>()

    return ContactDetailViewModel.FlowNodePlacement(
        { node ->
            when (node.kind) {
                PathFlowNodeKind.CONTACT -> curr?.position to curr
                PathFlowNodeKind.LOCAL -> myPosition to myContact
                PathFlowNodeKind.HOP, PathFlowNodeKind.NEIGHBOR -> {
                    // displayHop wins over hopKey. Lowercasing makes lookups and cache keys
                    // case-insensitive, so "A3" and "a3" share one entry.
                    val label = (node.displayHop ?: node.hopKey)?.lowercase()
                    val resolved =
                        if (label.isNullOrEmpty()) {
                            null
                        } else {
                            when (protocol) {
                                // single() requires the resolver to return exactly one result for
                                // the one-label list.
                                NodeProtocol.MESHCORE ->
                                    resolvedHopCache[label]
                                        ?: hopResolver(listOf(label)).single().let { r ->
                                            if (r.isAmbiguous) null else r.bestContact
                                        }.also { resolvedHopCache[label] = it }
                                // APRS contact ids are aprsId(callsign): exact-id lookup.
                                NodeProtocol.APRS ->
                                    placerNodes.singleOrNull {
                                        // The label is uppercased again before the id is built, so
                                        // "n0call" is looked up as aprsId("N0CALL").
                                        it.id == Contact.aprsId(label.uppercase())
                                    }
                                // Other protocols match the hop against the contact's hex user id.
                                else -> placerNodes.singleOrNull {
                                    // singleOrNull gives null both when nothing matches and when
                                    // several contacts share the id, so duplicates place nothing.
                                    it.hexUserId.equals(label, ignoreCase = true)
                                }
                            }
                        }
                    (resolved?.position) to resolved
                }

                // Any other node kind has no map target.
                else -> null to null
            }
        },
        distanceUnit,
    )
}
