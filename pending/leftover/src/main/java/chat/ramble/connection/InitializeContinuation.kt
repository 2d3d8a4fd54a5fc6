/*
 * Holds the resume state for NodeManager.initialize. It keeps the last result, a label and five
 * spill slots for values saved across suspensions. Each resume re-enters initialize with this
 * object, so it can pick up where it stopped. The suppressions allow the internal ContinuationImpl
 * base and the unchecked function cast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package chat.ramble.connection

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation state for [NodeManager.initialize].
 */
private class InitializeContinuation(
        private val manager: NodeManager,
        completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label = 0

    var spill0: Any? = null
    var spill1: Any? = null
    var spill2: Any? = null
    var spill3: Any? = null
    var spill4: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit and leaves the low bits of label unchanged.
        label = label or Int.MIN_VALUE
        // Resume initialize() with this continuation as its state holder.
        return (NodeManager::initialize as Function2<NodeManager, Continuation<Any?>, Any?>).invoke(manager, this)
    }
}
