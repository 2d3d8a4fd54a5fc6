/*
 * Emits true only for the exact string "1"; null or any other string, such as "0" or "true", gives
 * false.
 */
package chat.ramble.viewmodel

class NodeSettingsShortNameForwardingCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit((value as String?) == "1")
    }
}
