/*
 * Supplies ARGB colour ints for networks and nodes: each protocol has a default, PALETTE lists the
 * colours available, and resolve prefers a network's own colour over its protocol's default.
 */
package chat.ramble.domain.model

object NetworkColors {
    /**
     * The 0xFF… literals are too big for Int, so toInt keeps the bit pattern and yields a negative
     * Int.
     */
    const val MESHTASTIC_DEFAULT_ARGB: Int = 0xFF4CAF82.toInt()
    const val MESHCORE_DEFAULT_ARGB: Int = 0xFF1D2F6F.toInt()
    const val APRS_DEFAULT_ARGB: Int = 0xFFB5532A.toInt()

    /**
     * The first three entries equal the three protocol defaults.
     */
    val PALETTE: List<Int> = listOf(
        0xFF4CAF82.toInt(),
        0xFF1D2F6F.toInt(),
        0xFFB5532A.toInt(),
        0xFF0F7173.toInt(),
        0xFF8390FA.toInt(),
        0xFFF05D5E.toInt(),
        0xFFFAC748.toInt(),
        0xFFE88A3A.toInt(),
        0xFFF88DAD.toInt(),
        0xFF7E57C2.toInt(),
        0xFF272932.toInt(),
    )

    fun defaultFor(protocol: NodeProtocol): Int = when (protocol) {
        NodeProtocol.MESHTASTIC -> MESHTASTIC_DEFAULT_ARGB
        NodeProtocol.MESHCORE -> MESHCORE_DEFAULT_ARGB
        NodeProtocol.APRS -> APRS_DEFAULT_ARGB
    }

    /**
     * A node with no network, or whose network has no colour, gets its protocol's default.
     */
    fun resolve(node: Node): Int =
        node.network?.color ?: defaultFor(node.protocol)

    fun resolve(network: Network): Int =
        network.color ?: defaultFor(network.protocol)
}
