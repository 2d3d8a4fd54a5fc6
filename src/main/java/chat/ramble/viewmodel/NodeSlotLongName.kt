/*
 * Returns the info's long name unchanged, with no fallback or formatting.
 */
package chat.ramble.viewmodel

internal fun nodeSlotLongName(info: ChatViewModel.NodeSlotInfo): String = info.longName
