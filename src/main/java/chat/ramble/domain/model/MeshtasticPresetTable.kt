/*
 * Holds two tables keyed by Meshtastic modem preset id, one for names and one for default
 * bandwidth and spreading factor. The functions translate between id, name and radio settings,
 * with fallbacks for unknown ids.
 */
package chat.ramble.domain.model

/**
 * Meshtastic modem presets: name <-> id, id -> default bandwidth/SF, and
 * the reverse inference from bandwidth/SF to a preset name.
 */
object MeshtasticPresetTable {

    // modem_preset_id -> name and -> (default bandwidth Hz, default SF)
    private val names = mapOf(
        0 to "LongFast",
        1 to "LongSlow",
        2 to "VeryLongSlow",
        3 to "MediumSlow",
        4 to "MediumFast",
        5 to "ShortSlow",
        6 to "ShortFast",
        7 to "LongMod",
        8 to "ShortTurbo",
        9 to "LongTurbo",
        10 to "LiteFast",
        11 to "LiteSlow",
        12 to "NarrowFast",
        13 to "NarrowSlow",
        14 to "TinyFast",
        15 to "TinySlow",
        16 to "MediumTurbo",
    )

    /**
     * Some ids share settings. For example, ids 1 and 2 are both 125 kHz at SF12, so inference
     * cannot tell them apart.
     */
    private val tuples = mapOf( // id -> (bw Hz, sf)
        0 to (250_000 to 11),
        1 to (125_000 to 12),
        2 to (125_000 to 12),
        3 to (250_000 to 10),
        4 to (250_000 to 9),
        5 to (250_000 to 8),
        6 to (250_000 to 7),
        7 to (125_000 to 11),
        8 to (500_000 to 7),
        9 to (500_000 to 11),
        10 to (125_000 to 9),
        11 to (125_000 to 10),
        12 to (62_500 to 7),
        13 to (62_500 to 8),
        14 to (15_600 to 7),
        15 to (15_600 to 8),
        16 to (500_000 to 9),
    )

    /**
     * An unknown id such as 42 gives "Preset 42".
     */
    fun nameFor(preset: Int): String = names[preset] ?: "Preset $preset"

    /**
     * The fallbacks 250000 and 11 equal the id 0 entry, so an unknown id gets LongFast's settings.
     */
    fun defaultBandwidthHz(preset: Int): Int = tuples[preset]?.first ?: 250_000
    fun defaultSpreadFactor(preset: Int): Int = tuples[preset]?.second ?: 11

    /** Naive inference from bandwidth+SF (first match wins), else null (unknown). */
    fun derivePresetName(bandwidthHz: Int?, spreadFactor: Int?): String? {
        if (bandwidthHz == null || spreadFactor == null) return null
        // mapOf keeps insertion order, so the lowest matching id wins. For example, 125000 with
        // SF12 gives "LongSlow", never "VeryLongSlow".
        for ((id, pair) in tuples) {
            if (pair.first == bandwidthHz && pair.second == spreadFactor) return names[id]
        }
        return null
    }

    /**
     * The check is an exact, case-sensitive match against the preset names only.
     */
    fun isStandardPublicChannelName(name: String): Boolean = name in names.values

    /** Any preset name -> its (bw Hz, sf) tuple, else null. */
    fun tupleFor(presetName: String): Pair<Int, Int>? =
        names.entries.firstOrNull { it.value == presetName }?.let { tuples[it.key] }
}
