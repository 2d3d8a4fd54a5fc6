/*
 * Turns a flow of optional path strings into parsed AprsPath values by routing each collect
 * through AprsPathParseCollector.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.aprs.AprsPath
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AprsPathParseFlow(
    private val flow: Flow<String?>
): Flow<AprsPath> {
    override suspend fun collect(collector: FlowCollector<AprsPath>) {
        flow.collect(AprsPathParseCollector(collector))
    }
}
