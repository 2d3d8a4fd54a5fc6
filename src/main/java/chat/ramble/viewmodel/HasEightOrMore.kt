/*
 * The threshold is inclusive, so 8 gives true and 7 gives false.
 */
package chat.ramble.viewmodel

internal fun hasEightOrMore(count: Int): Boolean = count >= 8
