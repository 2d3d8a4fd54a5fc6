/*
 * One key and value_ string pair, as built by AppStateQueries.selectByPrefix.
 */
package chat.ramble.db

data class AppStateEntity(
    val key: String,
    val value_: String,
)
