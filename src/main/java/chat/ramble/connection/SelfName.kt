package chat.ramble.connection

import chat.ramble.domain.model.NodeProtocol

/**
 * This device's own node identity: its id, short and long names, protocol and hex id.
 */
internal data class SelfName(
  val nodeId: String,
  val shortName: String,
  val longName: String,
  val protocol: NodeProtocol,
  val hexId: String = "",
)
