/*
 * Describes one stop on a saved line, labelled either by its number or by a count of hidden hops.
 */
package chat.ramble.domain.relay

data class PathFlowSavedStop(
    val nodeId: String,
    val firstNumber: Int,
    val hiddenHops: Int,
) {
    /**
     * Hidden hops take precedence: hiddenHops 2 gives "+2", while hiddenHops 0 with firstNumber 3
     * gives "3".
     */
    val label: String get() = if (hiddenHops > 0) "+$hiddenHops" else firstNumber.toString()
}
