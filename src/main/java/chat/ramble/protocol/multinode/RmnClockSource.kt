/*
 * Lists the clock sources with their integer wire codes and maps incoming codes back to constants
 * by linear search.
 */
package chat.ramble.protocol.multinode

/** Clock source; unknown wire values map to UNSET. */
enum class RmnClockSource(val wire: Int) {
    UNSET(0), MESH(1), APP(2), NTP(3), GPS(4);
    companion object {
        fun of(v: Int): RmnClockSource = entries.firstOrNull { it.wire == v } ?: UNSET
    }
}
