/*
 * Suspension frame for NodeManager.applyRadioOverrides_yxL6bBk. Besides label and result, it keeps
 * two Int values in i0 and i1 and three objects in l0 to l2 across each pause, so the Int values
 * are kept without boxing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package chat.ramble.connection

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ApplyRadioOverridesContinuation(
    private val manager: NodeManager,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var i0: Int = 0
    var i1: Int = 0
    var l0: Any? = null
    var l1: Any? = null
    var l2: Any? = null
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Flags a resumption so the state machine reuses this frame.
        label = label or Int.MIN_VALUE
        // Re-enters the method with this frame. If it suspends again, the marker is passed up
        // unchanged.
        val result =
            manager.applyRadioOverrides_yxL6bBk(
                null,
                0,
                0,
                null,
                this,
            )
        if (result === COROUTINE_SUSPENDED) return result
        return Result.success(result)
    }
}
