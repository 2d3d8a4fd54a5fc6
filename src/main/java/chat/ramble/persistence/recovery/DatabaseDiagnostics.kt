/*
 * Builds a plain-text report about a database that failed to open, using values gathered
 * beforehand and held in this data class. Sections run from the versions and error, through an
 * optional inspection failure and row counts, to the raw schema SQL.
 */
package chat.ramble.persistence.recovery

/**
 * A snapshot of a broken database's state, rendered as a plain-text report.
 */
data class DatabaseDiagnostics(
  val appVersion: String,
  val platform: String,
  val sqliteVersion: String?,
  val databaseVersion: Long?,
  val expectedVersion: Long,
  val errorType: String,
  val errorMessage: String,
  val fileSizeBytes: Long?,
  val objects: List<SchemaObject>,
  /** Set when the schema could not be read. */
  val inspectionError: String?,
) {
  /**
   * Ordered from "what happened" down to "how it is laid out": versions and the error come
   * first, the raw SQL of the schema comes last.
   */
  fun toReportText(): String = buildString {
    appendLine("Ramble database report")
    appendLine("App: $appVersion")
    appendLine("Platform: $platform")
    appendLine("SQLite: ${sqliteVersion ?: "unknown"}")
    appendLine("Database version: ${databaseVersion ?: "unknown"} (app expects $expectedVersion)")
    // Unlike the version lines, an unknown size drops the whole line instead of printing
    // "unknown".
    fileSizeBytes?.let { appendLine("Database size: $it bytes") }
    appendLine()
    appendLine("Error: $errorType")
    appendLine(errorMessage.ifBlank { "(no message)" })

    inspectionError?.let {
      appendLine()
      appendLine("Schema inspection failed: $it")
    }

    val tables = objects.filter { it.type == "table" }
    if (tables.isNotEmpty()) {
      appendLine()
      appendLine("Tables:")
      // A null row count prints as "?", so a table named t reads "  t: ? rows".
      tables.forEach { appendLine("  ${it.name}: ${it.rowCount ?: "?"} rows") }
    }

    if (objects.isNotEmpty()) {
      appendLine()
      appendLine("Schema:")
      // Objects with null SQL are skipped, so this heading can appear with nothing under it.
      objects.forEach { obj -> obj.sql?.let { appendLine("$it;") } }
    }
  }
}
