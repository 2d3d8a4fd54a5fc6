/*
 * Holds an id with its reactions JSON text, which cannot be null.
 */
package chat.ramble.db

data class SelectWithReactionsForNode(
    val id: String,
    val reactionsJson: String,
)
