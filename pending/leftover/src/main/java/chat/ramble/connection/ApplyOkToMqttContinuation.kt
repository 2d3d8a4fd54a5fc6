/*
 * Suspension frame for NodeManager.applyOkToMqtt_0E7RQCE. It holds only label and result, with no
 * slots for other kept values. Each resume goes back through that method with this frame, and a
 * repeated COROUTINE_SUSPENDED is passed up unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package chat.ramble.connection

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ApplyOkToMqttContinuation(
    private val manager: NodeManager,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Flags a resumption so the state machine reuses this frame.
        label = label or Int.MIN_VALUE
        val result = manager.applyOkToMqtt_0E7RQCE(null, false, this)
        if (result === COROUTINE_SUSPENDED) return result
        return Result.success(result)
    }
}
