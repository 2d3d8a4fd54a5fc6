/*
 * Suspends until one repeater's regions event arrives, triggering the request only after
 * subscribing.
 */
package chat.ramble.viewmodel

import chat.ramble.protocol.meshcore.MeshCoreProtocol
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Returns the first MeshCoreRegions event whose repeaterHex equals hex, ignoring case.
 */
internal suspend fun CoroutineScope.regionReply(
    proto: MeshCoreProtocol,
    sent: Ref.BooleanRef,
    key: ByteArray,
    hex: String,
) = proto.events
    .onSubscription {
        // Called inside onSubscription, so anything it triggers cannot reply before the collector
        // listens.
        replySubscription(
            sent = sent,
            proto = proto,
            key = key,
            hex = hex,
        )
    }
    .filterIsInstance<ProtocolEvent.MeshCoreRegions>()
    .first { it.repeaterHex.equals(hex, true) }
