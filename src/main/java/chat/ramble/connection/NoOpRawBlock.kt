/*
 * Takes a screen and an index and does nothing with either.
 */
package chat.ramble.connection

private suspend fun noOpRawBlock(
    screen: Int,
    index: Int,
) { }
