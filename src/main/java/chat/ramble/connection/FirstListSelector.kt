/*
 * Serves as a combine function that returns the pairs list unchanged and ignores the channels
 * argument.
 */
package chat.ramble.connection

import chat.ramble.domain.model.NetworkChannel
import kotlin.Pair

/**
 * Combine function that keeps the first list and ignores the channels.
 */
internal class FirstListSelector {
    suspend operator fun invoke(pairs: List<Pair<String, String>>, channels: List<NetworkChannel>): List<Pair<String, String>> =
        pairs
}
