/*
 * Handles a tap on a mention target in a message. A target that yields a prefix is resolved in a
 * coroutine by prefixMentionChoice, which receives both navigation callbacks and the prefixChoice
 * state. Any other target goes straight to contact detail.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.MutableState
import chat.ramble.domain.model.Message
import chat.ramble.domain.model.UnknownRepeaterRef
import chat.ramble.util.MessageMentions
import chat.ramble.viewmodel.ChatViewModel
import chat.ramble.viewmodel.PrefixMentionTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrefixMentionTapHandler(
    private val scope: CoroutineScope,
    private val onNavigateToContactDetail: (String) -> Unit,
    private val vm: ChatViewModel,
    private val msg: Message,
    private val onNavigateToUnknownRepeater: (UnknownRepeaterRef) -> Unit,
    private val prefixChoice: MutableState<PrefixMentionTarget.Choose?>,
) : (String) -> Unit {
    override fun invoke(
        target: String,
    ) {
        // prefixFromTarget returns null for a target without a prefix, and that null selects the
        // direct navigation branch.
        val prefix = MessageMentions.prefixFromTarget(target)

        if (prefix != null) {
            // The resolution is launched in scope, so invoke returns at once, before any
            // navigation or choice happens.
            scope.launch {
                vm.openPrefixMention(
                    msg = msg,
                    hex = prefix,
                    onNavigateToContactDetail = onNavigateToContactDetail,
                    onNavigateToUnknownRepeater = onNavigateToUnknownRepeater,
                    prefixChoiceState = prefixChoice,
                )
            }
        } else {
            // With no prefix, the raw target string itself is used as the contact id.
            onNavigateToContactDetail(target)
        }
    }
}
