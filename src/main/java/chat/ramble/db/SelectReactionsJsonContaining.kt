/*
 * Pairs an id with its reactions JSON text, which is never null.
 */
package chat.ramble.db

data class SelectReactionsJsonContaining(
    val id: String,
    val reactionsJson: String,
)
