package chat.ramble.domain.relay

/**
 * One hop of a route: the hex it is known by, what it resolved to if anything,
 * and the candidates it may name.
 */
data class WidthHop(val knownHex: String, val resolvedHex: String?, val options: List<MeshCoreHopCandidate>)
