/*
 * Wraps a path's hop refs for lookup by position.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.UnknownRepeaterRef

/** Unknown repeater refs of a path's hops, looked up by position. */
data class UnknownHopRefs(val refs: List<UnknownRepeaterRef?>) {
    /**
     * Any index outside the list, negative included, gives null instead of throwing.
     */
    fun at(index: Int): UnknownRepeaterRef? = refs.getOrNull(index)

    companion object {
        val EMPTY = UnknownHopRefs(emptyList())
    }
}
