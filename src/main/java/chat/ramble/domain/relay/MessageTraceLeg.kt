/*
 * Wraps the ordered nodes of one traced leg.
 */
package chat.ramble.domain.relay

data class MessageTraceLeg(val nodes: List<MessageTraceNode>)
