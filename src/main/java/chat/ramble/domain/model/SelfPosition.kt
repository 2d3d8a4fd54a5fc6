/*
 * Holds this node's location; fromFixed turns E7 fixed-point coordinates into degrees and leaves
 * the update time unset.
 */
package chat.ramble.domain.model

/**
 * This node's own location, as a single coordinates-plus-age pair rather than two raw
 * `latE7`/`lonE7` fields.
 */
data class SelfPosition(
    val position: GeoPosition,
    val updatedMs: Long?,
) {
    companion object {
        /** Builds a position from E7 fixed-point coordinates; null if either is missing. */
        fun fromFixed(
            latE7: Int?,
            lonE7: Int?,
        ): SelfPosition? {
            if (latE7 == null || lonE7 == null) return null
            // Scaling by 1e-7 turns 123456789 into 12.3456789 degrees.
            return SelfPosition(GeoPosition(latE7 * 1e-7, lonE7 * 1e-7), updatedMs = null)
        }
    }
}
