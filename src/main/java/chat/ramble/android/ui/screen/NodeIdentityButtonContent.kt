/*
 * Renders the node identity button. On each run it reads the current values of the passed-in State
 * objects, builds four click callbacks that forward to the view model, and hands all of it to
 * NodeIdentityButton. Each callback is cached in the composer's remembered slots inside its own
 * replace group. A callback is rebuilt only when the view model instance changes, so
 * NodeIdentityButton otherwise gets the same lambda instances on every recomposition.
 */
package chat.ramble.android.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.viewmodel.ChatViewModel

/**
 * Keeps the node identity string and the view model as plain values. Every displayed value is held
 * as State, so it is read when the body composes rather than captured when the object is built.
 */
internal class NodeIdentityButtonContent(
    private val nodeIdentity: String,
    private val vm: ChatViewModel,
    private val selfContactState: State<Contact?>,
    private val nodeLongNameState: State<String?>,
    private val nodeHexIdState: State<String>,
    private val nodeProtocolState: State<NodeProtocol>,
    private val advertSharesPositionState: State<Boolean>,
    private val floodPositionAvailableState: State<Boolean>,
    private val floodPositionPrecisionState: State<String>,
    private val isConnectedState: State<Boolean>,
) : @Composable () -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke() {
        val composer = currentComposer
        val changed = 0
        // When the change flags match the skip pattern and the composer reports skipping, the
        // earlier output is kept and nothing below runs, including the trace calls.
        if ((changed and 0x3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The trace section opened here is closed at the end of invoke. The early skip return
        // happens before it opens, so it never leaves an unmatched start.
        if (isTraceInProgress()) {
            traceEventStart(
                -831461484,
                changed,
                -1,
                "chat.ramble.android.ui.screen.ChatScreen.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:815)"
            )
        }
        // Reading every State here subscribes this body to all eight values, so a change in any
        // one of them reruns invoke.
        val selfContact = selfContactState.value
        val nodeLongName = nodeLongNameState.value
        val nodeHexId = nodeHexIdState.value
        val nodeProtocol = nodeProtocolState.value
        val advertSharesPosition = advertSharesPositionState.value
        val floodPositionAvailable = floodPositionAvailableState.value
        val floodPositionPrecision = floodPositionPrecisionState.value
        val isConnected = isConnectedState.value
        // All four callbacks follow the same steps. Open a replace group with a fixed key, check
        // whether vm is a different instance than last time, and fetch the remembered slot. A new
        // lambda is created and stored only if vm changed or the slot still holds Composer.Empty
        // on first composition. The groups must stay in this order, because remembered slots are
        // matched by position.
        composer.startReplaceGroup(1803141947)
        val localAdvertInvalid = composer.changedInstance(vm)
        var localAdvertAction = composer.rememberedValue()
        if (localAdvertInvalid || localAdvertAction == Composer.Empty) {
            localAdvertAction = fun() {
                vm.sendLocalAdvert()
            }
            composer.updateRememberedValue(localAdvertAction)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1803144182)
        val advertInvalid = composer.changedInstance(vm)
        var advertAction = composer.rememberedValue()
        if (advertInvalid || advertAction == Composer.Empty) {
            advertAction = fun() {
                vm.sendAdvert()
            }
            composer.updateRememberedValue(advertAction)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1803146333)
        val floodInvalid = composer.changedInstance(vm)
        var floodPositionAction = composer.rememberedValue()
        if (floodInvalid || floodPositionAction == Composer.Empty) {
            floodPositionAction = fun() {
                vm.sendFloodPosition()
            }
            composer.updateRememberedValue(floodPositionAction)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1803148701)
        val positionInvalid = composer.changedInstance(vm)
        var localPositionAction = composer.rememberedValue()
        if (positionInvalid || localPositionAction == Composer.Empty) {
            localPositionAction = fun() {
                vm.sendLocalPosition()
            }
            composer.updateRememberedValue(localPositionAction)
        }
        composer.endReplaceGroup()
        // The remembered slots are typed as Any, so they are cast back to function types here.
        // Each slot only ever holds the lambda stored in its group above.
        NodeIdentityButton(
            selfContact = selfContact,
            selfRepeaterAddress = nodeIdentity,
            nodeLongName = nodeLongName,
            nodeHexId = nodeHexId,
            nodeProtocol = nodeProtocol,
            advertSharesPosition = advertSharesPosition,
            floodPositionAvailable = floodPositionAvailable,
            floodPositionPrecision = floodPositionPrecision,
            isConnected = isConnected,
            onSendLocalAdvert = localAdvertAction as () -> Unit,
            onSendAdvert = advertAction as () -> Unit,
            onSendFloodPosition = floodPositionAction as () -> Unit,
            onSendPosition = localPositionAction as () -> Unit,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
