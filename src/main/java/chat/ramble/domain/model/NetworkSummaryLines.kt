/*
 * Holds a network's display parts and renders them as a name line and an optional radio line; both
 * properties are recomputed from the stored strings on every read.
 */
package chat.ramble.domain.model

data class NetworkSummaryLines(
    val name: String,
    val community: String,
    val radio: String?,
    val preset: String?,
) {
    /** Name line: `NAME — Community`, or just `NAME` when community is empty. */
    val top: String
        get() = if (community.isEmpty()) name else "$name — $community"

    /** Radio line: `radio (preset)`, whichever exist, or null if neither. */
    val bottom: String?
        get() = when {
            radio != null && preset != null -> "$radio ($preset)"
            radio != null -> radio
            else -> preset
        }
}
