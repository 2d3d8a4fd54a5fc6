/*
 * Unpacks a HeardSources bundle into channelHeard, together with presences, fingerprints and time,
 * so callers can build the heard state in one call.
 */
package chat.ramble.viewmodel

import chat.ramble.domain.model.ChannelHeard
import chat.ramble.domain.model.ContactNetworkPresence
import chat.ramble.domain.model.RelayByteFingerprint
import chat.ramble.domain.model.channelHeard

internal suspend fun heardChannelFor(
    sources: ChatViewModel.HeardSources,
    presences: Map<String, ContactNetworkPresence>,
    fingerprints: Map<String, RelayByteFingerprint>,
    time: Long,
): ChannelHeard = channelHeard(
    sources.messages,
    sources.activities,
    sources.contacts,
    sources.self,
    presences,
    fingerprints,
    time,
)
