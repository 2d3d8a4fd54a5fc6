/*
 * Suspension frame for NodeManager.applyPositionConfig_0E7RQCE: label records the resume point, l0
 * to l2 hold values kept across the pause, and result receives the resumed value. Each resume goes
 * back through that method with this frame as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package chat.ramble.connection

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ApplyPositionConfigContinuation(
    private val manager: NodeManager,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var l0: Any? = null
    var l1: Any? = null
    var l2: Any? = null
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Flags a resumption so the state machine reuses this frame.
        label = label or Int.MIN_VALUE
        val result = manager.applyPositionConfig_0E7RQCE(null, null, this)
        // A repeated suspension is passed straight up so this resume stops too.
        if (result === COROUTINE_SUSPENDED) return result
        return Result.success(result)
    }
}
