/*
 * Models each position in a routing chain as the local node, a bare relay key, or a known contact.
 */
package chat.ramble.domain.relay

/**
 * Base sealed representation of an element in a routing chain.
 */
sealed class ChainElement {
  /**
   * A singleton with no fields.
   */
  data object Local : ChainElement()

  /**
   * A hop identified only by a relay key.
   */
  data class Hop(val key: String) : ChainElement()

  /**
   * A known contact node.
   * @property hex Hex of the contact, if known.
   */
  data class Contact(
    val id: String,
    val hex: String?,
    val role: String?,
  ) : ChainElement()
}
