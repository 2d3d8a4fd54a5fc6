/*
 * Defines the channel position-precision choices and maps between bit counts, short labels and
 * full option texts, with the description lookup matching short labels by prefix.
 */

package chat.ramble.viewmodel

/**
 * Channel-PSK position-precision choices offered to the user.
 * Bit-count → label; 32 bits = full precision.
 */
val CHANNEL_PRECISION_OPTIONS: List<Pair<Int, String>> =
    listOf(
        32 to "Precise",
        18 to "Block (~180m)",
        16 to "Neighborhood (~730m)",
        15 to "District (~1.5km)",
        14 to "Town (~2.9km)",
        0 to "Off (no position)",
    )

/** Resolve a channel's precision bits to a short human label. */
fun channelPrecisionLabel(bits: Int): String =
    when (bits) {
        // Reduced bit counts missing from the options, such as 20, show as Custom with their bit
        // count.
        32 -> "Precise"
        // Each short label is a prefix of its option text, so
        // channelPrecisionDescriptionForLabel("Block") returns "Block (~180m)".
        18 -> "Block"
        16 -> "Neighborhood"
        15 -> "District"
        14 -> "Town"
        0 -> "Off"
        in 1..31 -> "Custom ($bits bits)"
        else -> "Precise"
    }

/** Expand a short label to its full option text, or return the label unchanged. */
fun channelPrecisionDescriptionForLabel(label: String): String =
    CHANNEL_PRECISION_OPTIONS.firstOrNull { it.second.startsWith(label) }?.second ?: label
