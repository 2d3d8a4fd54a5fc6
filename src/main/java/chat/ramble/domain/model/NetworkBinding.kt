/*
 * Decides whether a node can be bound to a network profile. It checks the protocol first, then
 * whether the profile has any radio settings, then whether the node's own settings are known and
 * match. The outcome is a single NetworkBindingResolution, and nothing is changed here.
 */
package chat.ramble.domain.model

/**
 * Pure decisions for which networks a node may join, made from the node and
 * the target network alone.
 */

/**
 * True when this profile has some radio identity: a positive bandwidth or
 * spreading factor, or a resolvable center frequency. Without it there is
 * nothing to tune a node to.
 */
fun Network.hasRadioIdentity(): Boolean {
    // Zero or negative bandwidth and spreading factor count as unset, the same as null.
    val bwOrSf = (bandwidth != null && bandwidth > 0) || (spreadFactor != null && spreadFactor > 0)
    return bwOrSf || resolvedCenterHz() != null
}

/**
 * Does [node] fit [target], and if not, what exactly changes?
 */
fun resolveNetworkBinding(node: Node, target: Network): NetworkBindingResolution {
    // Protocol is checked before the profile's settings, so a protocol mismatch is reported even
    // for a blank profile.
    if (node.protocol != target.protocol) {
        return NetworkBindingResolution.Impossible(
            "A ${node.protocol.label} node can't join a ${target.protocol.label} " +
                "network.",
        )
    }
    if (!target.hasRadioIdentity()) {
        return NetworkBindingResolution.Impossible(
            "This network has no radio settings yet.",
        )
    }
    // APRS: nothing to adjust.
    if (target.protocol == NodeProtocol.APRS) return NetworkBindingResolution.Fits
    // A node with no known bandwidth, spreading factor or frequency can't be
    // matched against the target.
    val hasAnyNodeAxis = (node.bandwidth != null && node.bandwidth > 0) ||
        (node.spreadFactor != null && node.spreadFactor > 0) ||
        (node.frequency != null && node.frequency > 0L)
    if (!hasAnyNodeAxis) return NetworkBindingResolution.ConfigUnknown
    return if (target.functionallyMatches(node)) {
        NetworkBindingResolution.Fits
    } else {
        // Any mismatch goes to describeNetworkChanges, and the list it returns is what the user is
        // asked to confirm.
        NetworkBindingResolution.NeedsConfirmation(describeNetworkChanges(node, target))
    }
}

val NodeProtocol.label: String
    get() = when (this) {
        NodeProtocol.MESHTASTIC -> "Meshtastic"
        NodeProtocol.MESHCORE -> "MeshCore"
        NodeProtocol.APRS -> "APRS"
    }
