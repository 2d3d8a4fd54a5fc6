/*
 * Maps stored MeshCore region-scope strings to display text. The empty string marks unscoped
 * messages, and "?" followed by four hex digits marks a raw transport code built by unidentified.
 * Any other value is a region name, shown as stored.
 */
package chat.ramble.domain.model

/**
 * User-facing text for MeshCore region scope.
 */
object MeshCoreScope {

    /** Stored value for messages that carried no scope. */
    const val UNSCOPED = ""

    /** Prefix marking a stored scope that is only a raw transport code. */
    const val UNIDENTIFIED_PREFIX = "?"

    /** Stored value for a raw transport code: the prefix plus four uppercase hex digits. */
    fun unidentified(transportCode: Int): String {
        // Masking keeps only the low 16 bits, so even negative or larger inputs give at most four
        // digits. For example, 0x1A gives "1A", which is padded to "?001A".
        val hex = (transportCode and 0xFFFF).toString(16).uppercase()
        return UNIDENTIFIED_PREFIX + hex.padStart(4, '0')
    }

    /**
     * Short form for a conversation row: the unscoped bucket gets no chip,
     * anything else is shown as stored. Null = no chip.
     */
    fun chipLabel(stored: String?): String? = when {
        stored == null || stored == UNSCOPED -> null
        else -> stored
    }

    /**
     * Renders a stored scope value for display: "Unscoped" for the unscoped
     * bucket, a described hex code for raw codes, else the stored name.
     */
    fun label(stored: String?): String? = when {
        stored == null -> null
        stored == UNSCOPED -> "Unscoped"
        // A stored "?001A" is shown as "Unnamed region (code 0x001A)". Only the prefix is checked,
        // so the digits are shown as stored.
        stored.startsWith(UNIDENTIFIED_PREFIX) ->
            "Unnamed region (code 0x${stored.removePrefix(UNIDENTIFIED_PREFIX)})"
        else -> stored
    }
}
