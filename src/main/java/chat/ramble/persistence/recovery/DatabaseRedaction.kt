package chat.ramble.persistence.recovery

/**
 * Pure rules for scrubbing database values before a diagnostics bundle leaves the device, plus
 * the privacy inventory shown to the user.
 *
 * It identifies sensitive columns by **name** rather than a hand-maintained allowlist, so a newly
 * added identifying column is redacted by default (fail closed). Names are matched case-insensitively
 * on substrings.
 */
object DatabaseRedaction {

    /**
     * Substrings that mark a column as potentially identifying or sensitive. A column matches if its name
     * contains any of these. Kept deliberately broad: false positives only blank an extra diagnostic
     * value (the table shape survives), while a miss leaks.
     */
    private val sensitiveFragments = listOf(
        "body",
        "message",
        "reaction",
        "psk",
        "key",
        "privatekey",
        "secret",
        "token",
        "password",
        "latitude",
        "longitude",
        "altitude",
        "position",
        "payload",
        "connectionparams",
        "connectionstate",
        "senderror",
    )

    /** Exact column names (lowercase) that are always redacted. */
    private val sensitiveExact = setOf("name", "value", "ssid", "host", "address")

    /** Human-readable inventory of what is stripped, for the arming panel. */
    val removed: List<String> = listOf(
        "Message text and reactions",
        "Positions (contact, node, history)",
        "Private keys and channel keys (PSKs)",
        "Contact, node, channel, network and identity names",
        "Node connection details (addresses)",
        "Raw packet payloads and error text",
    )

    /** Human-readable inventory of what is kept, for the arming panel. */
    val kept: List<String> = listOf(
        "Node hex ids and public keys (already broadcast on the mesh)",
        "Which contact each message came from, and when",
        "Routing paths and signal history",
        "Table layout, row counts and timestamps",
    )

    /** Whether [columnName] should have its value replaced. */
    fun isSensitive(columnName: String): Boolean {
        val n = columnName.lowercase()
        if (n.endsWith("publickey")) return false
        if (n in sensitiveExact) return true
        if (n.endsWith("name")) return true
        return sensitiveFragments.any { it in n }
    }

    /**
     * Builds statements that blank every [isSensitive] column in-place, preserving the rows. SQLite's
     * internal `sqlite_` tables are skipped. Returns one `UPDATE` per affected table, ordered by table name.
     */
    internal fun statements(columns: List<ColumnInfo>): List<String> =
        columns
            .filterNot { it.table.startsWith("sqlite_") }
            .filter { isSensitive(it.name) }
            .groupBy { it.table }
            .entries
            .sortedBy { it.key }
            .map { (table, cols) ->
                val sets = cols.joinToString(", ") { c -> "${quote(c.name)} = ${replacement(c)}" }
                "UPDATE ${quote(table)} SET $sets"
            }

    /**
     * A value that is valid for the column's type yet carries no information. A NOT NULL column can't be
     * blanked to `NULL`, so it falls back to `0` for numeric columns or the column's default (else `'{}'`)
     * for JSON columns.
     */
    private fun replacement(c: ColumnInfo): String {
        val col = quote(c.name)
        val type = c.declaredType.uppercase()
        return when {
            c.name.lowercase().endsWith("json") -> if (c.notNull) (c.defaultValue ?: "'{}'") else "NULL"
            type.isNumeric() -> if (c.notNull) "0" else "NULL"
            // Blobs become the zero-padded rowid at the original length, cast back to a blob.
            type.contains("BLOB") -> "CASE WHEN $col IS NULL THEN NULL ELSE CAST(" +
                "printf('%0*d', length($col), rowid) AS BLOB) END"
            // Text keeps NULL/empty as-is; anything else becomes the zero-padded rowid at the original length.
            else -> "CASE WHEN $col IS NULL OR $col = '' THEN $col " +
                "ELSE printf('%0*d', length($col), rowid) END"
        }
    }

    private fun String.isNumeric(): Boolean =
        contains("INT") || contains("REAL") || contains("NUM") || contains("FLOA") || contains("DOUB")

    /** An escaped SQL identifier (double-quoted). */
    private fun quote(identifier: String): String = "\"${identifier.replace("\"", "\"\"")}\""
}
