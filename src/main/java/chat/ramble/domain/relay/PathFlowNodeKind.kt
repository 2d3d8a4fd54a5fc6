/*
 * Lists the roles a node can take in the path flow layout.
 */
package chat.ramble.domain.relay

enum class PathFlowNodeKind {
    CONTACT,
    HOP,
    ELLIPSIS,
    NEIGHBOR,
    LOCAL,
    INTERNET,
}
