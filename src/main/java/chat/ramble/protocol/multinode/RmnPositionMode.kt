/*
 * Position modes with fixed wire numbers; unknown numbers map to OFF.
 */
package chat.ramble.protocol.multinode

enum class RmnPositionMode(val wire: Int) {
    OFF(0), FIXED(1), DEVICE_GPS(2), APP_SUPPLIED(3);
    companion object { fun of(v: Int) = entries.firstOrNull { it.wire == v } ?: OFF }
}
