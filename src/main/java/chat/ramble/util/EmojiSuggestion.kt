package chat.ramble.util

/** One row of the suggestion strip. */
data class EmojiSuggestion(val name: String, val emoji: String)
