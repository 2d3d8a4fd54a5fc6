package chat.ramble.connection

/** One candidate community for an ambiguous auto-bind choice. */
data class NetworkChoiceOption(
    val networkId: String,
    val label: String,
    val community: String,
)
