/*
 * Suspension frame for NodeManager.applyNetworkMeshCore_hUnOzRk: label records where that method
 * paused, l0 to l3 hold values it keeps across the pause, and result receives the resumed value.
 * Each resume goes back through that method with this frame as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package chat.ramble.connection

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ApplyNetworkMeshCoreContinuation(
    private val manager: NodeManager,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var l0: Any? = null
    var l1: Any? = null
    var l2: Any? = null
    var l3: Any? = null
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Flags a resumption so the state machine reuses this frame.
        label = label or Int.MIN_VALUE
        val result = manager.applyNetworkMeshCore_hUnOzRk(null, null, null, null, null, this)
        // If the method suspends again, the COROUTINE_SUSPENDED marker is passed up unchanged so
        // this resume stops as well.
        if (result === COROUTINE_SUSPENDED) return result
        return Result.success(result)
    }
}
