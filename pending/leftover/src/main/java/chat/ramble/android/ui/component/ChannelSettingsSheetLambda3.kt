/*
 * Bundles the full state, callbacks and layout sizes of a channel settings sheet and, when invoked
 * with a Composer and changed mask, hands them all to channelSettingsSheetLambda3. Nothing is
 * computed here: the instance is an immutable snapshot, so new values mean building a new
 * instance.
 */
package chat.ramble.android.ui.component

/**
 * All fields are private vals, and the function-typed ones (onOptionSelected, onToggle,
 * onPathEdit, onChoose and the rest) are passed through uncalled, so any action they trigger
 * happens only inside the called function.
 */
class ChannelSettingsSheetLambda3(
    private val isLocked: Boolean,
    private val protocol: chat.ramble.domain.model.NodeProtocol,
    private val lowerBound: Int?,
    private val upperBound: Int?,
    private val options: List<chat.ramble.domain.model.ChannelMode>,
    private val onOptionSelected: (chat.ramble.domain.model.ChannelMode) -> kotlin.Unit,
    private val title: String,
    private val items: List<String>,
    private val subtitle: String?,
    private val isSelected: Boolean,
    private val onToggle: (String) -> kotlin.Unit,
    private val onChange: (String) -> kotlin.Unit,
    private val isEditable: Boolean,
    private val onDismiss: () -> kotlin.Unit,
    private val isMuted: Boolean,
    private val notificationLevel: chat.ramble.domain.model.ChannelNotificationLevel,
    private val onLevelChange: (chat.ramble.domain.model.ChannelNotificationLevel) -> kotlin.Unit,
    private val mode: chat.ramble.domain.model.ChannelMode,
    private val onModeChange: (chat.ramble.domain.model.ChannelMode) -> kotlin.Unit,
    private val name: String,
    private val psk: String?,
    private val showPsk: Boolean,
    private val onCopy: () -> kotlin.Unit,
    private val onDelete: () -> kotlin.Unit,
    private val isPrimary: Boolean?,
    private val isOpen: Boolean,
    private val isRequired: Boolean,
    private val onPathChange: (String) -> kotlin.Unit,
    private val path: chat.ramble.protocol.aprs.AprsPath,
    private val onPathEdit: (chat.ramble.protocol.aprs.AprsPath) -> kotlin.Unit,
    private val canEdit: Boolean,
    private val onIndexChange: (Int?) -> kotlin.Unit,
    private val index: Int?,
    private val choices: List<String>,
    private val onChoose: (String?) -> kotlin.Unit,
    private val widthDp: Int,
    private val heightDp: Int,
    private val paddingDp: Int,
    private val spacingDp: Int,
    private val maxLines: Int,
    private val minLines: Int
) : Function2<androidx.compose.runtime.Composer, Int, Unit> {
    // Nullable fields such as psk, subtitle, isPrimary, index, lowerBound and upperBound go
    // through as null without checks; any null handling is left to the called function.
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
      // Forty-one captured values, then composer and changed, go out positionally; many share a
      // type (the Int? bounds, the (String) -> Unit callbacks, the four dp Ints, maxLines before
      // minLines), so reordering fields or arguments would compile yet silently swap values.
      channelSettingsSheetLambda3(isLocked,protocol,lowerBound,upperBound,options,onOptionSelected,title,items,subtitle,isSelected,onToggle,onChange,isEditable,onDismiss,isMuted,notificationLevel,onLevelChange,mode,onModeChange,name,psk,showPsk,onCopy,onDelete,isPrimary,isOpen,isRequired,onPathChange,path,onPathEdit,canEdit,onIndexChange,index,choices,onChoose,widthDp,heightDp,paddingDp,spacingDp,maxLines,minLines,composer,changed)
    }
}
