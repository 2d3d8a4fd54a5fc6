/*
 * Holds one weighted link between a pair of strings, with its direction.
 */
package chat.ramble.domain.relay

internal class CombinedBand(
    val pair: Pair<String, String>,
    val direction: PathDirection,
    val weight: Double,
    val owner: String,
    val partner: String,
)
