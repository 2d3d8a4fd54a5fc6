/*
 * Chooses the heard-channel flow for one display toggle and forwards all of its values to the
 * collector. When the toggle is off, a single ChannelHeard holding two empty lists is emitted, and
 * the flow then completes. When it is on, a two-level combine joins the view model's message,
 * activity, contact, self, position, relay-presence and byte-fingerprint flows with secondTicks().
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelHeard
import chat.ramble.domain.model.secondTicks

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the heard-channel data while [showHeard] is set, an empty result otherwise. */
public suspend fun emitChannelHeard(
    collector: FlowCollector<ChannelHeard?>,
    showHeard: Boolean,
    viewModel: ChatViewModel,
) {
    val flow: Flow<ChannelHeard?> = if (!showHeard) {
        flowOf(
                ChannelHeard(
                        emptyList(),
                        emptyList(),
                    ),
            )
    } else {
        // Neither level of combine emits until each of its input flows has emitted at least once,
        // so one silent source holds back all heard data.
        combine(
                combine(
                        viewModel.messages,
                        viewModel.activityRecords,
                        viewModel.contacts,
                        viewModel.selfContact,
                        viewModel.phonePosition,
                        channelHeardSources(),
                    ),
                viewModel.relayPresenceByContactId,
                viewModel.relayByteFingerprints,
                secondTicks(),
                channelHeardCombiner(),
            )
    }
    collector.emitAll(flow)
}

/** Builds the heard sources from the five chat flows; the own contact takes the phone's fix. */
internal fun channelHeardSources(): suspend (
    List<chat.ramble.domain.model.Message>,
    List<chat.ramble.domain.model.ActivityRecord>,
    List<chat.ramble.domain.model.Contact>,
    chat.ramble.domain.model.Contact?,
    chat.ramble.domain.model.GeoPosition?,
) -> ChatViewModel.HeardSources = ::heardSourcesFor

/** Turns the sources, relay data and the clock tick into the heard set. */
internal fun channelHeardCombiner(): suspend (
    ChatViewModel.HeardSources,
    Map<String, chat.ramble.domain.model.ContactNetworkPresence>,
    Map<String, chat.ramble.domain.model.RelayByteFingerprint>,
    Long,
) -> ChannelHeard = ::heardChannelFor
