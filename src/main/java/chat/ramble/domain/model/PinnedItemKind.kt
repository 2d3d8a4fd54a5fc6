/*
 * Lists the pinned item kinds; each one selects how PinnedItem builds its key.
 */
package chat.ramble.domain.model

enum class PinnedItemKind { POSITION, IMAGE, TEXT }
