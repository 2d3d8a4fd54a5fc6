/*
 * Wraps a label map as a function, so it can be passed wherever a String-to-String lookup is
 * expected.
 */
package chat.ramble.viewmodel

/**
 * Looks up the label for an id in the captured map.
 * Returns "unknown" for ids missing from the captured map.
 */
internal class MutedLabelLookup(private val mutedLabels: Map<String, String>) : (String) -> String {
    override fun invoke(id: String): String = mutedLabels[id] ?: "unknown"
}
