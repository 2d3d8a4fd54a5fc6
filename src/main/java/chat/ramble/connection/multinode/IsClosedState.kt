/*
 * Tests whether a session state is CLOSED, for use as a predicate.
 */
package chat.ramble.connection.multinode

internal object IsClosedState {
    operator fun invoke(state: MultiNodeSession.State): Boolean =
        state == MultiNodeSession.State.CLOSED
}
