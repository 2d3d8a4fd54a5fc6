/*
 * Links list layout to read tracking: each layout snapshot yields visible row keys, which are
 * matched against unread incoming text messages, and non-empty, changed id lists go to the
 * view-model.
 */
package chat.ramble.android.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import chat.ramble.domain.model.ChatItem
import chat.ramble.viewmodel.ChatViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Watches which message rows are currently on screen via `snapshotFlow`
 * and forwards the ids of visible unread incoming messages to the
 * view-model's `markVisible`.
 */
internal suspend fun observeVisibleMessages(
  listState: LazyListState,
  chatItems: State<List<ChatItem>>,
  vm: ChatViewModel,
) {
  snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
    .map { visibleKeys ->
      // Keep only unread incoming messages whose row key is visible.
      // A hash set gives O(1) lookups instead of `List.contains`.
      val visibleSet = visibleKeys.toHashSet()
      // Read outside the snapshot block, so a change to chat items alone emits nothing; only
      // layout changes trigger a new pass.
      chatItems.value
        .asSequence()
        .mapNotNull { (it as? ChatItem.TextMessage)?.message }
        .filter { !it.isRead && !it.isOutgoing && it.id in visibleSet }
        .map { it.id }
        .toList()
    }
    .filter { it.isNotEmpty() }
    .distinctUntilChanged()
    .collect { vm.markVisible(it) }
}
