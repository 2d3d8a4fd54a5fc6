package chat.ramble.persistence.recovery

/** A schema object: a table, view, index, or trigger. [rowCount] applies to tables only. */
data class SchemaObject(val type: String, val name: String, val rowCount: Long?, val sql: String?)
