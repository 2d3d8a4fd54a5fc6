/*
 * Resolves a hex prefix mention in a message and acts on the result. A known contact opens contact
 * detail and an unknown repeater opens its reference. An ambiguous match is stored in
 * prefixChoiceState so the UI can offer a choice, and an unresolved one does nothing. Because
 * resolvePrefixMention is awaited, callers must run this inside a coroutine.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.viewmodel.ChatViewModel
import chat.ramble.viewmodel.PrefixMentionTarget

suspend fun ChatViewModel.openPrefixMention(
    msg: Message,
    hex: String,
    onNavigateToContactDetail: (String) -> Unit,
    onNavigateToUnknownRepeater: (UnknownRepeaterRef) -> Unit,
    prefixChoiceState: MutableState<PrefixMentionTarget.Choose?>,
) {
    when (val target = resolvePrefixMention(msg.id, hex)) {
        is PrefixMentionTarget.Known -> onNavigateToContactDetail(target.contact.id)
        is PrefixMentionTarget.Unknown -> onNavigateToUnknownRepeater(target.ref)
        is PrefixMentionTarget.Choose -> prefixChoiceState.value = target
        PrefixMentionTarget.Unresolved -> Unit
    }
}
