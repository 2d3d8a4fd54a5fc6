package chat.ramble.domain.model

/** One position fix to add to a contact's trail, taken at [atMs]. */
data class PositionRecordRequest(
    val contactId: String,
    val latitudeE7: Int,
    val longitudeE7: Int,
    val atMs: Long,
)
