/*
 * Sealed, so a when over PathLinkEnd must handle a hop key, the local node and a contact subject.
 */
package chat.ramble.domain.relay

/** One end of an inspected link: a hop occurrence by key, the local node, or a contact (optionally treated as a hop). */
sealed class PathLinkEnd {
    data class Hop(val key: String) : PathLinkEnd()
    data class Subject(val contactId: String, val hex: String, val asHop: Boolean) : PathLinkEnd()
    data object Local : PathLinkEnd()
}
