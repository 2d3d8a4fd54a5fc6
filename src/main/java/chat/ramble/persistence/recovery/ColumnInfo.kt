/*
 * Describes one table column as SQLite reports it, for building redaction statements.
 */
package chat.ramble.persistence.recovery

internal data class ColumnInfo(
    val table: String,
    val name: String,
    val declaredType: String,
    val notNull: Boolean,
    val defaultValue: String?,
)
