/*
 * One line of text with the horizontal offset and baseline that draw uses.
 */
package chat.ramble.domain.mcoimg

internal class McoTextLine(val text: String,val x: Float,val baseline: Float)
