package chat.ramble.viewmodel

/** A node's clock offset and whether it is currently being synced. */
data class NodeClock(
  val offsetMs: Long,
  val syncing: Boolean,
)
