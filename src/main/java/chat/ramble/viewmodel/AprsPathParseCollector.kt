/*
 * Parses each optional path string into an AprsPath. Whenever parse returns null, it falls back to
 * AprsPath.DEFAULT, so downstream never receives null.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.aprs.AprsPath
import kotlinx.coroutines.flow.FlowCollector

internal class AprsPathParseCollector(
    private val collector: FlowCollector<AprsPath>
): FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(AprsPath.parse(value) ?: AprsPath.DEFAULT)
    }
}
