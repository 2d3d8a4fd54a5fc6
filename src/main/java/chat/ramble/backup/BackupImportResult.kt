/*
 * Turns the outcome of a restore into a single sentence for the user. A failure shows its error
 * text, and a success lists each category with a nonzero count, using the right plural.
 */
package chat.ramble.backup

/** Outcome of a restore, shown to the user as a sentence. */
data class BackupImportResult(
    val success: Boolean,
    val networkCount: Int = 0,
    val nodeCount: Int = 0,
    val contactCount: Int = 0,
    val infrastructureCount: Int = 0,
    val errorMessage: String? = null,
) {
    val summary: String
        get() {
            // A failed result ignores all counts, and falls back to a generic read error when no
            // message is given.
            if (!success) return errorMessage ?: "Could not read backup file."
            val parts = buildList {
                if (networkCount > 0) add("$networkCount network${plural(networkCount)}")
                if (nodeCount > 0) add("$nodeCount node${plural(nodeCount)}")
                if (contactCount > 0) add("$contactCount contact${plural(contactCount)}")
                if (infrastructureCount > 0) add("$infrastructureCount infrastructure node${plural(infrastructureCount)}")
            }
            // Zero counts are skipped, so an all-zero success gives the nothing-to-import line;
            // three parts read "Imported 2 networks, 1 node and 5 contacts."
            return when (parts.size) {
                0 -> "The file had nothing to import."
                1 -> "Imported ${parts[0]}."
                else -> "Imported ${parts.dropLast(1).joinToString(", ")} and ${parts.last()}."
            }
        }

    private fun plural(count: Int) = if (count == 1) "" else "s"
}
