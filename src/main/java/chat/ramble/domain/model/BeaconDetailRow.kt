package chat.ramble.domain.model

/** One labelled line in a detected network's details. */
data class BeaconDetailRow(
    val label: String,
    val value: String,
)
