/*
 * Suspension frame for NodeManager.applyNetworkMeshtastic_bMdYcbs, holding the resume point in
 * label, up to eight kept values in l0 to l7 and the resumed value in result. Resuming always goes
 * back through that method with this frame as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package chat.ramble.connection

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ApplyNetworkMeshtasticContinuation(
    private val manager: NodeManager,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var l0: Any? = null
    var l1: Any? = null
    var l2: Any? = null
    var l3: Any? = null
    var l4: Any? = null
    var l5: Any? = null
    var l6: Any? = null
    var l7: Any? = null
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Result.value is the raw success value, or for a failure its failure wrapper, so no
        // exception is thrown at this point.
        this.result = result.value
        // Flags a resumption so the state machine reuses this frame.
        label = label or Int.MIN_VALUE
        val result = manager.applyNetworkMeshtastic_bMdYcbs(null, null, null, null, null, null, this)
        if (result === COROUTINE_SUSPENDED) return result
        return Result.success(result)
    }
}
