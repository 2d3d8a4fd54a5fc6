/*
 * Consumes deferred NodeInfo frames from a channel in batches, running for as long as the channel
 * delivers frames. Each batch decides under stateMutex whether cached, heard contacts get
 * presence, upserts all contacts in one call, and stashes presence while no network id is known.
 * It then merges the hex-id map, emits one ContactUpdated event, and, when the protocol is READY,
 * records reception and emits an activity for each live frame from another node. Any exception
 * drops the whole batch and is logged, and the loop keeps consuming.
 */
package chat.ramble.protocol.meshtastic

import chat.ramble.debug.DebugLogEntry
import chat.ramble.domain.model.ActivityPayload
import chat.ramble.domain.model.ActivityRecord
import chat.ramble.domain.model.ActivityType
import chat.ramble.domain.model.Contact
import chat.ramble.protocol.meshtastic.MeshtasticProtocol.DeferredNodeInfo
import chat.ramble.protocol.meshtastic.MeshtasticProtocol.PendingPresence
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Consumer of the deferred NodeInfo channel.
 *
 * Waits for a frame, then greedily drains everything already buffered in [ch] into one batch.
 * The batch is persisted, the contact and activity events are emitted, and the consumer yields
 * before waiting for the next batch.
 */
internal suspend fun MeshtasticProtocol.drainDeferredNodeInfo(
    ch: Channel<DeferredNodeInfo>,
) {
    // Reused for every batch; the finally block clears it, so each batch holds only the frames
    // drained in that iteration.
    val stack = ArrayList<DeferredNodeInfo>()
    for (first in ch) { // for-in suspends on receive when the buffer is empty
        stack.add(first)
        while (true) {
            // tryReceive fails when the buffer is empty or the channel is closed, and getOrNull
            // turns that into null, which breaks the drain; with three frames already buffered
            // behind the first, the batch holds four.
            stack.add(ch.tryReceive().getOrNull() ?: break)
        }
        try {
            // Decided per batch: whether cached, already heard contacts get presence written.
            // While a cached network id is still unconfirmed, those contacts are staged in
            // heldReplayContacts instead.
            val cachedReplay = stateMutex.withLock {
                // Order decides the result: suppression wins even on a confirmed network. Example:
                // networkConfirmed false and cachedNetworkId set gives false, and cached, heard
                // contacts are merged into heldReplayContacts keyed by contact id, with a later
                // duplicate id replacing an earlier one.
                when {
                    replayPresenceSuppressed -> false
                    networkConfirmed || cachedNetworkId == null -> true
                    else -> {
                        heldReplayContacts = heldReplayContacts +
                            stack.filter { it.isCached && it.wasHeard }.associate { it.contact.id to it.contact }
                        false
                    }
                }
            }
            keepLiveRoles(stack)
            // The network id the presence below is built with; one set later is handled by the
            // stash branch.
            val networkAtWrite = cachedNetworkId
            // One repository call covers the whole batch; contacts without presence are passed
            // with a null presence.
            val applied = stack.map { pending ->
                pending.contact to when {
                    // Not cached — normal path.
                    !pending.isCached -> presenceFor(pending.contact, pending.hops)
                    // Cached entries only carry heard-time presence.
                    cachedReplay && pending.wasHeard -> presenceFor(pending.contact, null)
                    else -> null
                }
            }
            // Runs before any stashing, so every contact in the batch is written even when its
            // presence is null.
            contactRepository.upsertAll(applied)

            // Without a network id, presence of live or heard contacts is stashed until one is known.
            if (networkAtWrite == null) {
                // The unlocked null check above is repeated under the lock because cachedNetworkId
                // may be set in between; the returned flag says which branch actually ran.
                val stashedPublic = stateMutex.withLock {
                    if (cachedNetworkId == null) {
                        // Live frames and cached, heard frames are stashed; cached frames that
                        // were never heard are left out, matching the presence rule used for the
                        // direct write.
                        stack.filter { !it.isCached || it.wasHeard }.forEach { pending ->
                            stashPending(
                                PendingPresence(
                                    pending.contact.id,
                                    pending.contact,
                                    // Cached entries carry no hop count.
                                    if (pending.isCached) null else pending.hops,
                                    pending.snr,
                                    pending.contact.lastSeenMs,
                                ),
                            )
                        }
                        true
                    } else {
                        false
                    }
                }
                if (!stashedPublic) {
                    // The network id appeared meanwhile: write those contacts directly.
                    contactRepository.upsertAll(
                        stack.filter { !it.isCached || it.wasHeard }.map { pending ->
                            pending.contact to presenceFor(pending.contact, if (pending.isCached) null else pending.hops)
                        },
                    )
                }
            }
            // Keys are lower-cased so that hex ids differing only in letter case map to the same
            // contact id.
            stateMutex.withLock {
                // Map lower-case hex user ids to contact ids.
                mergeHexToContactId(stack.map { pending ->
                    pending.contact.hexUserId.lowercase() to pending.contact.id
                })
            }
            // Only the last contact of the batch is announced.
            _events.emit(ProtocolEvent.ContactUpdated(stack.last().contact))
            // Outside READY the batch is still persisted and announced, but no reception or
            // activity is recorded.
            if (state == ProtocolState.READY) {
                for (pending in stack) {
                    // Live frames only, and never our own node.
                    if (!pending.contact.hexUserId.equals(myHex, ignoreCase = true) && !pending.isCached) {
                        // A provisional contact id is replaced by whatever resolveSenderId returns
                        // for the hex user id, so reception and activity use that id instead.
                        val senderId = if (Contact.isProvisionalId(pending.contact.id)) {
                            resolveSenderId(pending.contact.hexUserId)
                        } else {
                            pending.contact.id
                        }
                        // receptionTimeMs is applied to the same rxTimeMs for both the reception
                        // and the activity record.
                        recordReception(
                            senderId = senderId,
                            hopCount = pending.hops,
                            snr = pending.snr,
                            rssi = pending.rssi,
                            viaNodeId = pending.relayNodeId,
                            receivedAt = receptionTimeMs(pending.rxTimeMs),
                        )
                        // The activity id is built from the NODE_INFO type, the mesh packet id and
                        // the hex user id; the payload is a JSON-encoded NodeInfo with the
                        // contact's names, hardware model and role name.
                        _events.emit(
                            ProtocolEvent.ActivityReceived(
                                ActivityRecord(
                                    id             = inboundActivityId(ActivityType.NODE_INFO, pending.meshPacketId, pending.contact.hexUserId),
                                    nodeId         = nodeId,
                                    channelId      = conversationKeyForSlot(pending.channelIndex),
                                    fromContactId  = senderId,
                                    packetType     = ActivityType.NODE_INFO,
                                    timestampMs    = receptionTimeMs(pending.rxTimeMs),
                                    rxSnr          = pending.snr,
                                    relayNodeId    = pending.relayNodeId,
                                    relays         = relaySeed(pending.relayNodeId, pending.rssi, pending.snr, pending.hops),
                                    payloadJson    = Json.encodeToString(
                                        ActivityPayload.serializer(),
                                        ActivityPayload.NodeInfo(
                                            shortName     = pending.contact.shortName,
                                            longName      = pending.contact.longName,
                                            hwModel       = pending.contact.hardwareModel,
                                            role          = pending.contact.role.name,
                                        ),
                                    ),
                                    isDirectedToUser = isDirectedToUser(pending.toNodeNum),
                                ),
                            ),
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Never let one DB hiccup kill the consumer — just lose that batch.
            debugLog.log(nodeId, logTag, DebugLogEntry.Direction.EVENT, "Contact batch upsert failed (${stack.size}): ${e.message}")
        } finally {
            // Clearing here covers both success and failure, so frames from a failed batch never
            // reach the next one.
            stack.clear()
        }
        // Gives other coroutines a turn between batches, so a steady stream of frames cannot keep
        // this loop running without pause.
        yield()
    }
}
