/*
 * Radio protocols with wire numbers; unknown numbers decode as UNSPECIFIED.
 */
package chat.ramble.protocol.multinode

enum class RmnProtocol(val wire: Int) {
    UNSPECIFIED(0), MESHTASTIC(1), MESHCORE(2);
    companion object { fun of(v: Int) = entries.firstOrNull { it.wire == v } ?: UNSPECIFIED }
}
