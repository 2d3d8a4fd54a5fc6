/*
 * Translates between a MeshCore companion client and one multi-node daemon slot. Companion command
 * frames enter through onCommand, which decodes each byte layout, turns it into a daemon request
 * or slot config update, and answers with a reply frame. Daemon events enter through onEvent,
 * which keeps local caches of contacts, adverts, favourites and pending acks, traces and
 * discoveries. It then emits unsolicited push frames or queues received messages in the inbox for
 * later sync commands. Events other than contact, status and bookkeeping ones are held until the
 * first contacts sync completes, then replayed in arrival order.
 */
package chat.ramble.connection.multinode

import chat.ramble.domain.model.ConnectionParams
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.protocol.meshcore.MeshCoreAutoAdd
import chat.ramble.protocol.meshcore.MeshCoreErrorCode
import chat.ramble.protocol.meshcore.MeshCoreRegionKey
import chat.ramble.protocol.multinode.RmnBehaviourConfig
import chat.ramble.protocol.multinode.RmnChannel
import chat.ramble.protocol.multinode.RmnContact
import chat.ramble.protocol.multinode.RmnDestination
import chat.ramble.protocol.multinode.RmnDiscoverResult
import chat.ramble.protocol.multinode.RmnErrorCode
import chat.ramble.protocol.multinode.RmnHop
import chat.ramble.protocol.multinode.RmnIdentityConfig
import chat.ramble.protocol.multinode.RmnPositionMode
import chat.ramble.protocol.multinode.RmnProtocol
import chat.ramble.protocol.multinode.RmnRadioConfig
import chat.ramble.protocol.multinode.RmnResult
import chat.ramble.protocol.multinode.RmnRxPacket
import chat.ramble.protocol.multinode.RmnSendState
import chat.ramble.protocol.multinode.RmnSlotConfig
import chat.ramble.protocol.multinode.RmnSlotStatus
import chat.ramble.protocol.multinode.RmnToDevice
import chat.ramble.util.currentTimeMs

/**
 * Presents a multi-node slot as a MeshCore companion radio: companion
 * command frames arrive through [onCommand], and replies and pushes go
 * back out through emit. A command that cannot be satisfied gets an
 * error frame.
 */
class MeshCoreSlotBridge(
    sessions: MultiNodeSessions,
    params: ConnectionParams.MultiNode,
    appStore: AppChannelStore = EmptyAppChannelStore,
    log: (String) -> Unit
) : SlotBridgeTransport(sessions, params, log, appStore, NodeProtocol.MESHCORE) {
    /**
     * Airtime total in ms, the time of the last status sample and the utilisation it reported;
     * integrateAirtime and radioStats integrate them.
     */
    private var airMs = 0.0
    private var airUpdatedMs = 0L
    private var airUtilPct = 0f
    @Volatile
    internal var contactSyncActive = false
    /**
     * Tag of the last accepted discovery request; discovery results with another tag are dropped.
     */
    internal var discoverTag = 0
    /**
     * Becomes true after the first contacts sync; until then onEvent parks events in held.
     */
    internal var ready = false
    /**
     * Flood scope chosen by command 54: a 16-byte region key, or the unscoped flag; with neither,
     * sends keep their default region.
     */
    private var scopeKey: ByteArray? = null
    private var scopeUnscoped = false
    /**
     * Converted message frames waiting to be handed out one per sync-next command, oldest first.
     */
    internal val inbox = ArrayDeque<ByteArray>()
    internal val held = mutableListOf<SlotEvent>()
    /**
     * Contact cache keyed by the hex of the first six public key bytes, the prefix the companion
     * uses to address peers.
     */
    internal val contacts = mutableMapOf<String, RmnContact>()
    /**
     * Last advert timestamp and position per key prefix, merged into contact records.
     */
    internal val adverts = mutableMapOf<String, Advert>()
    internal val favourites = mutableSetOf<String>()
    /**
     * Sequence numbers of received adverts from known contacts whose key push is still due once
     * the packet is processed by rx.
     */
    private val advertPushes = mutableSetOf<Long>()
    /**
     * Ack codes (low 32 bits of packet ids) of direct messages still waiting for an ACKED send
     * status.
     */
    internal val pendingAcks = mutableSetOf<Long>()
    /**
     * Tags of outstanding traces, matched by value or in FIFO order when results arrive.
     */
    internal val traceTags = ArrayDeque<Int>()
    /**
     * Key prefixes of outstanding path discoveries, matched against incoming path results.
     */
    internal val pathDiscoveries = ArrayDeque<ByteArray>()

    /**
     * Dispatches on the first byte, read unsigned; each branch either replies directly or leaves
     * replying to update or replyResult, so every accepted frame gets exactly one answer.
     */
    override suspend fun onCommand(frame: ByteArray) {
        // An empty frame has no command byte and gets no reply at all.
        if (frame.isEmpty()) return
        // Runs before dispatch on every non-empty frame.
        attachEvents()
        when (frame[0].toInt() and 0xFF) {
            // App start
            1 -> reply(selfInfo())
            // Device query
            22 -> {
                // Called before the device info reply is built, so maxChannels and the channel
                // count it reports see the app channels.
                seedAppChannels()
                reply(deviceInfo())
            }
            // Set radio parameters: frequency (kHz), bandwidth (Hz), SF, CR.
            11 -> {
                // Needs the command byte plus two 4-byte fields and the SF and CR bytes: 11 bytes.
                if (frame.size < 11) {
                    reply(err(MeshCoreErrorCode.ILLEGAL_ARGUMENT))
                    return
                }
                // Frequency arrives in kHz and is stored in Hz, so 869525 becomes 869525000; other
                // radio fields keep their current values.
                update(RmnSlotConfig(radio = currentRadio().copy(
                    frequencyHz = u32(frame, 1) * 1000,
                    bandwidthHz = u32(frame, 5).toInt(),
                    spreadingFactor = frame[9].toInt() and 0xFF,
                    codingRate = frame[10].toInt() and 0xFF)))
            }
            // Set TX power (signed dBm).
            12 -> {
                // The byte is read signed, so 0xEC gives -20 dBm.
                val dbm = frame[1].toInt()
                update(RmnSlotConfig(radio = currentRadio().copy(txPowerDbm = dbm)))
            }
            // Set advert name
            8 -> {
                // Everything after the command byte is the name, decoded as UTF-8.
                val name = frame.copyOfRange(1, frame.size).decodeToString()
                update(RmnSlotConfig(identity = currentIdentity().copy(longName = name)))
            }
            // Set path hash mode: 0..2 maps to 1..3-byte hashes.
            61 -> {
                // The mode lives in byte 2; a frame too short for it yields -1 and the
                // illegal-argument reply. Mode 1, for example, sets a 2-byte hash.
                val mode = if (frame.size >= 3) frame[2].toInt() and 0xFF else -1
                if (mode in 0..2) {
                    update(RmnSlotConfig(behaviour = currentBehaviour().copy(pathHashSize = mode + 1)))
                } else {
                    reply(err(MeshCoreErrorCode.ILLEGAL_ARGUMENT))
                }
            }
            // Accepted and answered with OK without any request to the daemon.
            58 -> reply(ok())
            // Set flood scope: unscoped, a 16-byte region key, or back to the default.
            54 -> {
                when {
                    // The unscoped flag wins even when a full key is present in the same frame.
                    frame.size >= 2 && frame[1].toInt() == 1 -> {
                        scopeKey = null
                        scopeUnscoped = true
                    }
                    frame.size >= 18 -> {
                        // Bytes 2 to 17 are the region key; scoped later attaches it to text
                        // sends.
                        scopeKey = frame.copyOfRange(2, 18)
                        scopeUnscoped = false
                    }
                    else -> {
                        scopeKey = null
                        scopeUnscoped = false
                    }
                }
                reply(ok())
            }
            64 -> reply(defaultFloodScope())
            59 -> reply(autoAddConfig())
            // Export private key
            23 -> {
                // Forward the private key only when the daemon hands one back;
                // otherwise report export as unsupported.
                val result = session.request(RmnToDevice.ExportSlotKey(slotUid))
                // An ok result without key bytes, and an UNSUPPORTED failure, both end up as the
                // single-byte 15 frame; only other failures map through errFor.
                reply(if (result.ok && result.privateKey.isNotEmpty())
                    byteArrayOf(14) + result.privateKey
                else if (!result.ok && result.code != RmnErrorCode.UNSUPPORTED) errFor(result)
                else byteArrayOf(15))
            }
            // Import private key
            24 -> {
                val key = frame.copyOfRange(1, frame.size)
                // A key of any length other than exactly 64 bytes is refused before the daemon is
                // asked.
                if (key.size != 64) {
                    reply(err(MeshCoreErrorCode.ILLEGAL_ARGUMENT))
                } else {
                    update(RmnSlotConfig(identity = currentIdentity().copy(privateKey = key)))
                }
            }
            // Set channel
            32 -> setChannel(frame)
            // Set device time
            6 -> {
                // The companion sends seconds; the daemon request takes milliseconds.
                val result = session.request(RmnToDevice.SetTime(u32(frame, 1) * 1000))
                replyResult(result)
            }
            // Get channel
            31 -> reply(channelInfo(frame[1].toInt() and 0xFF))
            // Get device time
            5 -> reply(curTime())
            // Sync next message: hand out the oldest queued message, or "no more messages".
            10 -> post { emit(inbox.removeFirstOrNull() ?: byteArrayOf(10)) }
            2 -> sendDm(frame)
            // Send channel text message
            3 -> {
                if (frame.size < 7) {
                    reply(err(MeshCoreErrorCode.ILLEGAL_ARGUMENT))
                    return
                }
                val channel = frame[2].toInt() and 0xFF
                val text = frame.copyOfRange(7, frame.size).decodeToString()
                // App channels only count while watching; otherwise the index is sent as a plain
                // channel destination.
                val app = if (watching) apps[channel] else null
                if (app != null && !appSends) {
                    // Sending on an app channel needs newer device firmware.
                    log("Multi-node slot ${params.slotUid}: the device cannot send on app channel $channel; update its firmware")
                    reply(err(MeshCoreErrorCode.UNSUPPORTED_COMMAND)); return
                }
                // Layout: command, text type, channel index, 4-byte timestamp at 3, text from byte
                // 7.
                val destination = app?.let { apps.destination(it) } ?: RmnDestination.Channel(channel)
                // Goes through scoped so the flood scope from command 54 applies.
                val result = session.request(scoped(RmnToDevice.Send(
                    slotUid, destination, text, mcTimestamp = u32(frame, 3),
                    mcTxtType = frame[1].toInt() and 0xFF)))
                replyResult(result)
            }
            // Battery and storage
            20 -> reply(battAndStorage())
            // Stats: only the radio stats type is supported.
            56 -> reply(
                if (frame.size >= 2 && frame[1].toInt() == 1) radioStats()
                else err(MeshCoreErrorCode.UNSUPPORTED_COMMAND))
            // Get contacts
            4 -> getContacts(if (frame.size >= 5) u32(frame, 1) else 0)
            // Add or update contact
            9 -> updateContact(frame)
            // Remove contact
            15 -> {
                // The daemon result alone decides the reply; the contact cache is updated later by
                // the contact-removed event.
                val result = session.request(RmnToDevice.RemoveContact(slotUid, key(frame, 1)))
                replyResult(result)
            }
            // Send self advert
            7 -> {
                // Flood is requested when byte 1 is present and non-zero; a bare command sends a
                // non-flood advert.
                val flood = frame.size >= 2 && frame[1].toInt() != 0
                val result = session.request(RmnToDevice.SendAdvert(slotUid, flood))
                replyResult(result)
            }
            // Send trace path
            36 -> sendTrace(frame)
            // Send path discovery
            52 -> {
                // The target key starts at byte 2 and is expanded to a full key through the
                // contact cache when it is a known prefix.
                val prefix = key(frame, 2)
                val result = session.request(RmnToDevice.McPathDiscovery(slotUid, fullKey(prefix)))
                // The prefix is queued only on success, so a later path event can be matched to a
                // request that the daemon accepted.
                if (result.ok) post {
                    pathDiscoveries.addLast(prefix)
                    // The sent reply uses flood true and ack 0; the timeout is the daemon's
                    // estimate, or 30 s.
                    emit(sent(true, 0, result.timeoutOr(PATH_DISCOVERY_TIMEOUT_MS)))
                } else reply(errFor(result))
            }
            // Reset path
            13 -> {
                val result = session.request(RmnToDevice.ResetContactPath(slotUid, key(frame, 1)))
                replyResult(result)
            }
            // Send control data: only discovery requests are supported.
            55 -> {
                // Needs at least the type, a filter byte and a 4-byte tag starting at byte 3:
                // seven bytes.
                if (frame.size < 7 || (frame[1].toInt() and 0xFF) != DISCOVER_REQ) {
                    reply(err(MeshCoreErrorCode.UNSUPPORTED_COMMAND)); return
                }
                // The tag is kept signed for comparison but passed to the daemon as unsigned 32
                // bits, so -1 becomes 0xFFFFFFFF.
                val tag = s32(frame, 3)
                val result = session.request(
                    RmnToDevice.McControlDiscover(slotUid, frame[2].toInt() and 0xFF, tag.toLong() and 0xFFFFFFFFL))
                if (result.ok) post {
                    // Stored only after the daemon accepts, so handle compares discovery results
                    // against the newest accepted request.
                    discoverTag = tag
                    emit(ok())
                } else reply(errFor(result))
            }
            // A command we do not implement: fail fast, never time out.
            else -> {
                // The command byte is logged in hex, for example 0x2a.
                log("Multi-node MeshCore: unsupported command 0x${(frame[0].toInt() and 0xFF).toString(16)}")
                reply(err(MeshCoreErrorCode.UNSUPPORTED_COMMAND))
            }
        }
    }

    // A command whose request threw still gets an answer so the companion
    // does not wait on it; a failed contacts sync is closed with an empty
    // end-of-contacts.
    override suspend fun onCommandFailed(frame: ByteArray, error: Exception) {
        if (frame.isEmpty()) return
        // A failed sync-next command is answered as if the inbox were empty.
        if (frame[0].toInt() == 10) { reply(byteArrayOf(10)); return }
        // The flag is cleared first so contact events no longer arrive as sync records after the
        // end frame.
        if (frame[0].toInt() and 0xFF == 4) post {
            contactSyncActive = false
            emit(endOfContacts(0))
        } else reply(err(MeshCoreErrorCode.BAD_STATE))
    }

    // ---- contacts -----------------------------------------------------

    private suspend fun getContacts(sinceSeconds: Long) {
        // Values above 1,000,000,000 look like Unix seconds and are sent as 0; smaller values pass
        // through as the daemon cursor.
        val since = if (sinceSeconds > UNIX_TIME_FLOOR) 0L else sinceSeconds
        // Set before the request so contact events arriving during the sync are sent as records
        // (code 3) rather than pushes.
        contactSyncActive = true
        // The start frame is posted before the request is awaited, so it precedes every record.
        post { emit(contactsStart()) }
        val result = session.request(RmnToDevice.ContactsSync(slotUid, since))
        post {
            contactSyncActive = false
            // The end frame carries the daemon's cursor, or 0 when none came back.
            emit(endOfContacts(result.contactsCursor))
            // Events held back until the first contacts sync are delivered now.
            if (!ready) {
                ready = true
                // Held events are replayed in arrival order through the same handler live events
                // use.
                held.forEach { handle(it) }
                held.clear()
            }
        }
    }

    // ---- messages -----------------------------------------------------

    private suspend fun sendDm(frame: ByteArray) {
        // Layout: command, text type, attempt, 4-byte timestamp at 3, six-byte key prefix at 7 to
        // 12, text from 13, so 13 bytes is the minimum.
        if (frame.size < 13) {
            reply(err(MeshCoreErrorCode.ILLEGAL_ARGUMENT))
            return
        }
        val prefix = frame.copyOfRange(7, 13)
        val text = frame.copyOfRange(13, frame.size).decodeToString()
        // The prefix is expanded from the contact cache; an unknown prefix is sent as is.
        val result = session.request(scoped(RmnToDevice.Send(
            slotUid, RmnDestination.PublicKey(fullKey(prefix)),
            text = text, mcTimestamp = u32(frame, 3), mcTxtType = frame[1].toInt() and 0xFF,
            mcAttempt = frame[2].toInt() and 0xFF)))
        if (!result.ok) {
            reply(errFor(result))
            return
        }
        // Text type 1 expects no acknowledgement.
        val ackCode = if ((frame[1].toInt() and 0xFF) == 1) 0L else result.packetId and 0xFFFFFFFFL
        post {
            // A contact missing from the cache, or one without a known out path, is reported as a
            // flood send with the 20 s fallback; one with a path gets 8 s.
            val flood = contacts[hex(prefix)]?.hasOutPath != true
            // Zero means no ack is expected, so nothing is registered.
            if (ackCode != 0L) pendingAcks += ackCode
            emit(sent(flood, ackCode.toInt(),
                result.timeoutOr(if (flood) FLOOD_TIMEOUT_MS else DIRECT_TIMEOUT_MS)))
        }
    }

    /**
     * Layout: command, 4-byte tag at 1, flags at byte 9, path bytes from byte 10.
     */
    private suspend fun sendTrace(frame: ByteArray) {
        if (frame.size < 10) {
            reply(err(MeshCoreErrorCode.ILLEGAL_ARGUMENT))
            return
        }
        val tag = s32(frame, 1)
        val flags = frame[9].toInt() and 0xFF
        val path = frame.copyOfRange(10, frame.size)
        val deviceTag = tag.toLong() and 0xFFFFFFFFL
        // The low two flag bits pick the hash size as a power of two: flags 2 gives 4 bytes per
        // hop.
        val result = session.request(RmnToDevice.McTrace(slotUid, path, 1 shl (flags and 3), deviceTag))
        if (!result.ok) {
            reply(errFor(result))
            return
        }
        post {
            // Queued only after the daemon accepts; handle pops it when the trace result arrives.
            traceTags.addLast(tag)
            emit(sent(true, tag, result.timeoutOr(TRACE_TIMEOUT_MS)))
        }
    }

    private suspend fun setChannel(frame: ByteArray) {
        // Layout: cmd, index, name[32], secret[16]. An empty name with an
        // all-zero secret clears the channel.
        if (frame.size != 50) {
            reply(err(MeshCoreErrorCode.UNSUPPORTED_COMMAND))
            return
        }
        val index = frame[1].toInt() and 0xFF
        val name = cString(frame, 2, 32)
        val secret = frame.copyOfRange(34, 50)
        // A non-empty name or any non-zero secret byte counts as a set, not a clear.
        val clearing = name.isEmpty() && secret.all { it == 0.toByte() }
        // While watching, indexes other than 0 are app channels kept in the app store rather than
        // in the daemon slot.
        if (watching && index != 0) {
            val prior = apps[index]
            if (clearing) apps.remove(index)
                else apps.put(AppChannel(index, name, secret, prior?.cached ?: true))
            update(channelSection(fullChannels(slot.config.channels)))
            return
        }
        // The channel at this index is dropped first, so a set replaces it and a clear just leaves
        // it out.
        val current = slot.config.channels.orEmpty().filter { it.index != index }
        // Only index 0 passes true as the last constructor argument.
        val next = if (clearing) current else current + RmnChannel(index, name, secret, index == 0)
        // The daemon replaces its whole channel set.
        update(if (watching) channelSection(fullChannels(next))
            else RmnSlotConfig(channels = next.sortedBy { it.index }))
    }

    // ---- contact updates ----------------------------------------------

    private suspend fun updateContact(frame: ByteArray) {
        // Layout: command, 32-byte key, type at 33, flags at 34, path length byte at 35, 64-byte
        // path at 36, 32-byte name at 100, advert timestamp at 132, latitude at 136, longitude at
        // 140.
        if (frame.size < 144) {
            reply(err(MeshCoreErrorCode.ILLEGAL_ARGUMENT))
            return
        }
        val pub = key(frame, 1)
        val encodedPath = frame[35].toInt() and 0xFF
        // The top two bits hold the hash size minus one: 0x43 gives hashCount 2 and three hops, so
        // a 6-byte path.
        val hashCount = (encodedPath ushr 6 and 3) + 1
        // 0xFF or a reserved path-hash mode means no known path.
        val hasPath = encodedPath != 0xFF && hashCount <= 3
        val hops = encodedPath and 0x3F
        // Clamp the path to the 64-byte field.
        val pathLength = minOf(hops * hashCount, 64)
        val contact = RmnContact(
            slotUid = slotUid, publicKey = pub, longName = cString(frame, 100, 32),
            type = frame[33].toInt() and 0xFF,
            outPath = if (hasPath) frame.copyOfRange(36, 36 + pathLength) else ByteArray(0),
            pathHashSize = if (hasPath) hashCount else 0,
            hasOutPath = hasPath,
            lastAdvertTs = u32(frame, 132),
            pinned = true)
        // The favourite bit is read here but only recorded after the daemon accepts the contact.
        val favourite = frame[34].toInt() and FLAG_FAVOURITE != 0
        val advert = Advert(u32(frame, 132),
            u32(frame, 136).toInt(), u32(frame, 140).toInt())
        val result = session.request(RmnToDevice.UpsertContact(contact))
        if (result.ok) post {
            // Caches are keyed by the key prefix, matching how onEvent and contactRecord look them
            // up.
            val prefix = hex(pub.copyOfRange(0, 6))
            contacts[prefix] = contact
            adverts[prefix] = advert
            // Clearing the bit in a later update removes the contact from favourites.
            if (favourite) favourites += prefix else favourites -= prefix
            emit(ok())
        } else reply(errFor(result))
    }

    // ---- regions ------------------------------------------------------

    /** Applies the flood scope set by the companion: an empty region for
      * unscoped sends, or the region key it supplied. */
    private fun scoped(send: RmnToDevice.Send): RmnToDevice.Send = when {
        // Unscoped sends get an empty region string.
        scopeUnscoped -> send.copy(floodScope = "")
        scopeKey != null -> send.copy(floodScopeKey = scopeKey!!)
        else -> send
    }

    // ---- status -------------------------------------------------------

    internal fun RmnResult.timeoutOr(fallback: Int): Int = estTimeoutMs?.toInt() ?: fallback
    @JvmName("timeoutOfResult")
    internal fun timeoutOr(result: RmnResult, fallback: Int): Int = result.timeoutOr(fallback)

    /**
     * All slot config changes route through here, which also sends the companion's OK or error, so
     * callers must not reply themselves.
     */
    private suspend fun update(config: RmnSlotConfig) {
        val result = session.request(RmnToDevice.UpdateSlot(slotUid, config))
        if (!result.ok)
            // Refusals are logged with the daemon's code, message and each validation issue.
            log("Multi-node: slot update refused: ${result.code} ${result.message} ${result.issues.joinToString { it.message }}")
        replyResult(result)
    }

    /**
     * With no radio config yet, edits start from a MeshCore config whose numeric fields are zero.
     */
    private fun currentRadio(): RmnRadioConfig = slot.config.radio ?: RmnRadioConfig(
        RmnProtocol.MESHCORE, 0L, 0, 0)

    /**
     * The private key is always dropped from the base, so only command 24 sends a key in an
     * identity update.
     */
    private fun currentIdentity(): RmnIdentityConfig = (slot.config.identity ?: RmnIdentityConfig()).copy(privateKey = null)

    /**
     * An unset behaviour section starts from the defaults.
     */
    private fun currentBehaviour(): RmnBehaviourConfig =
        slot.config.behaviour ?: RmnBehaviourConfig()

    /** Senders are addressed by their 6-byte prefix; the daemon wants the
     *  full key. Expand it from the contact cache. */
    private fun fullKey(prefixOrKey: ByteArray): ByteArray {
        // A value of 32 bytes or more is already a full key.
        if (prefixOrKey.size >= 32) return prefixOrKey
        // Unknown prefixes come back unchanged, so the daemon receives the short form.
        return contacts[hex(prefixOrKey.copyOfRange(0, minOf(6, prefixOrKey.size)))]
            ?.publicKey ?: prefixOrKey
    }

    // ---- daemon events → companion frames ------------------------------

    override suspend fun onEvent(event: SlotEvent) {
        // Adverts are tracked for every received packet, before any holding.
        if (event is SlotEvent.Rx) noteAdvert(event)
        // Contact, status, device and drop events are handled immediately even before ready; only
        // the remaining kinds are held.
        when (event) {
            is SlotEvent.Contact -> {
                val contact = event.update.contact
                // Contacts without a 32-byte key are ignored, which lets contactRecord copy
                // exactly 32 key bytes.
                if (contact.publicKey.size != 32) return
                val prefix = hex(contact.publicKey.copyOfRange(0, 6))
                val existing = contacts[prefix]
                if (event.update.removed) {
                    contacts.remove(prefix)
                    // During a sync the removal is only reflected in the cache; outside a sync it
                    // is pushed with code 143.
                    if (!contactSyncActive) emit(keyPush(143, contact.publicKey))
                    return
                }
                // Stored before the record is built so the new path and fields are cached for
                // later sends.
                contacts[prefix] = contact
                when {
                    contactSyncActive -> emit(contactRecord(
                        3, contact, event.update.cursor))
                    existing == null -> emit(contactRecord(138, contact, event.update.cursor))
                    // Our outbound path to a known contact changed.
                    !existing.outPath.contentEquals(contact.outPath)
                    || existing.hasOutPath != contact.hasOutPath ->
                        emit(keyPush(129, contact.publicKey))
                }
            }
            is SlotEvent.Status -> integrateAirtime(event.status)
            is SlotEvent.Device, is SlotEvent.Changed, is SlotEvent.Removed, is SlotEvent.Closed -> Unit
            is SlotEvent.Dropped -> log("Multi-node slot ${params.slotUid}: device dropped " +
                "${event.dropped.count} ${event.dropped.tier} record(s) while Ramble was away")
            else -> {
                // Before the first contacts sync the event waits in held; getContacts replays it.
                if (!ready) held += event else handle(event)
            }
        }
    }

    /**
     * Turns a daemon event into a companion frame; also called for held events once ready.
     */
    internal fun handle(event: SlotEvent) {
        when (event) {
            is SlotEvent.Rx -> rx(event.packet)
            is SlotEvent.Send -> {
                val status = event.status
                // A status for an unknown ack, or a second ACKED status for the same packet,
                // produces nothing because the set removal fails.
                if (status.state == RmnSendState.ACKED &&
                    pendingAcks.remove(status.packetId and 0xFFFFFFFFL))
                    emit(sendConfirmed(status.packetId.toInt(), status.rttMs))
            }
            is SlotEvent.Trace -> {
                val result = event.result
                // Tagged results are matched exactly, untagged ones in FIFO order.
                val resultTag = result.tag
                val tag: Int
                if (resultTag != null) {
                    tag = resultTag.toInt()
                    // A tagged result that matches no outstanding trace is dropped.
                    if (!traceTags.remove(tag)) return
                } else {
                    tag = traceTags.removeFirstOrNull() ?: return
                }
                // Results with a raw path use the hashed form; otherwise the hop list is encoded
                // one id byte per hop out and back.
                emit(if (result.path.isNotEmpty()) traceData(
                    tag = tag, path = result.path, hashSize = result.pathHashSize,
                    snrs = result.snrs, finalSnr = result.finalSnrDb
                ) else traceData(tag, result.hopsOut + result.hopsBack))
            }
            is SlotEvent.Path -> {
                val result = event.result
                val target = when {
                    // Results with at least six key bytes are matched by prefix; others take the
                    // oldest pending discovery; with nothing pending the result is dropped.
                    result.publicKey.size >= 6 -> {
                        val prefix = result.publicKey.copyOfRange(0, 6)
                        pathDiscoveries.firstOrNull {
                            it.copyOfRange(0, 6).contentEquals(prefix)
                        }?.also { pathDiscoveries.remove(it) } ?: return
                    }
                    else -> pathDiscoveries.removeFirstOrNull() ?: return
                }
                // The returning path reuses the outbound hash size when none is given.
                emit(pathDiscoveryResponse(
                    target, result.outPath, result.returnPath,
                    result.pathHashSize, result.returnPathHashSize ?: result.pathHashSize))
            }
            is SlotEvent.Discover -> {
                val tag = event.result.tag
                // Untagged results are always forwarded.
                if (tag == null || tag.toInt() == discoverTag)
                    emit(discoverResponse(event.result))
            }
            // Other events carry no companion frame.
            else -> Unit
        }
    }

    /**
     * Records advert timestamps and positions from every received advert; this runs before holding
     * so the cache stays current.
     */
    private fun noteAdvert(event: SlotEvent.Rx) {
        val packet = event.packet
        // Only MeshCore advert packets heard from other nodes count.
        if (packet.meshcore?.payloadType != PAYLOAD_TYPE_ADVERT || packet.selfHeard) return
        val payload = packet.payload
        // At least 101 bytes are needed, up to the flags byte at offset 100.
        if (payload.size < ADVERT_APP_DATA + 1) return
        val prefix = hex(payload.copyOfRange(0, 6))
        // Key prefix from the first six payload bytes, timestamp at offset 32.
        val ts = u32(payload, 32)
        val previous = adverts[prefix]
        // An older advert never replaces a newer one; an equal timestamp does.
        if (previous != null && ts < previous.ts) return
        val flags = payload[ADVERT_APP_DATA].toInt()
        // Keep the last known position when the advert carries none.
        adverts[prefix] = if ((flags and ADV_LATLON) != 0 && payload.size >= ADVERT_APP_DATA + 9)
            // Latitude at 101 and longitude at 105, both in 1e-6 degrees, require 109 bytes.
            Advert(ts, u32(payload, 101).toInt(), u32(payload, 105).toInt())
        else Advert(ts, previous?.latE6 ?: 0, previous?.lonE6 ?: 0)
        // Only first copies of live adverts from known contacts queue a key push.
        if (packet.duplicateOfSeq == null && !event.cached && contacts.containsKey(prefix))
            advertPushes += packet.seq
    }

    /**
     * Emits RX log frames for a received packet and its repeats, then converts readable messages
     * into inbox frames.
     */
    private fun rx(packet: RmnRxPacket) {
        // Group packets the device could not decrypt may belong to an app channel.
        val opened = if (!packet.decrypted) {
            val type = packet.meshcore?.payloadType
            if ((type == PAYLOAD_TYPE_GRP_TXT || type == PAYLOAD_TYPE_GRP_DATA) && apps.channels.isNotEmpty())
                apps.openMeshCore(packet)?.let { (index, payload) ->
                    packet.copy(decrypted = true, payload = payload, channelIndex = index.toInt())
                } else null
        } else null
        // From here on the opened copy, if any, is used.
        val packet = opened ?: packet
        if (packet.raw.isNotEmpty()) {
            // The first log entry is the packet as received.
            emit(logRx(packet.snrDb, packet.rssiDbm, packet.raw))
            // Each repeat is replayed as its own RX log entry with its relay path.
            for (repeat in packet.repeats) {
                // A repeat whose raw packet cannot be rewritten is skipped without stopping the
                // loop.
                val clone = withPath(packet.raw, repeat.path) ?: continue
                emit(logRx(repeat.snrDb, repeat.rssiDbm, clone))
            }
        }
        // A known contact's advert: push its key after the RX log entry.
        if (advertPushes.remove(packet.seq))
            // The key push is taken from the first 32 payload bytes, the advertised key.
            emit(keyPush(128, packet.payload.copyOfRange(0, 32)))
        // Self-heard packets, duplicates and packets still undecrypted yield log entries only.
        if (packet.selfHeard || packet.duplicateOfSeq != null || !packet.decrypted) return
        val payload = when (packet.meshcore?.payloadType) {
            PAYLOAD_TYPE_TXT_MSG -> contactMessage(packet)
            PAYLOAD_TYPE_GRP_TXT -> channelMessage(packet)
            PAYLOAD_TYPE_GRP_DATA -> channelData(packet)
            else -> null
        } ?: return
        // Any other payload type, or a payload the builder rejects, stops here without queueing.
        val wasEmpty = inbox.isEmpty()
        inbox.addLast(payload)
        // Push "messages waiting" only when the inbox stops being empty.
        if (wasEmpty) emit(byteArrayOf(-125))
    }

    /** Accumulates airtime from the channel utilisation reported since the
      * previous status. */
    private fun integrateAirtime(st: RmnSlotStatus) {
        // The interval since the last sample is charged at the previously reported utilisation:
        // 60,000 ms at 10% adds 6,000 ms. The first sample only sets the baseline.
        val now = currentTimeMs()
        if (airUpdatedMs > 0) airMs += (now - airUpdatedMs) * airUtilPct / 100.0
        airUtilPct = st.channelUtilPct
        airUpdatedMs = now
    }

    /**
     * Every reply is queued through post rather than emitted inline.
     */
    private fun reply(frame: ByteArray) = post { emit(frame) }

    private fun replyResult(res: RmnResult) {
        reply(if (res.ok) ok() else errFor(res))
    }

    /**
     * A single zero byte is the OK frame.
     */
    internal fun ok(): ByteArray = byteArrayOf(0)

    /**
     * Error frames are two bytes: 1, then the MeshCore wire code.
     */
    private fun err(code: MeshCoreErrorCode): ByteArray =
        byteArrayOf(1, code.wire.toByte())

    // ---- response assemblers ------------------------------------------

    private fun errFor(res: RmnResult): ByteArray = err(errorCodeFor(res.code))

    /**
     * Fixed 82-byte device info reply; bytes not written stay zero.
     */
    private fun deviceInfo(): ByteArray {
        val capabilities = session.capabilities.value
        val info = session.deviceInfo.value
        val out = ByteArray(82)
        out[0] = 13
        out[1] = FIRMWARE_VER_CODE.toByte()
        // The contact limit is sent halved and capped at 255: the default 300 gives 150, and 600
        // gives 255.
        out[2] = ((capabilities?.maxContactsPerSlot?.get(RmnProtocol.MESHCORE)
            ?: DEFAULT_MAX_CONTACTS) / 2).coerceAtMost(255).toByte()
        out[3] = maxChannels().toByte()
        // Three text fields: a 12-byte one at 8, the hardware model (40 bytes at 20), and a
        // 20-byte firmware string at 60.
        putStr(out, 8, 12, "rmn")
        putStr(out, 20, 40, info?.hwModel.orEmpty().ifEmpty { "Ramble multi-node" })
        putStr(out, 60, 20, "rmn-${info?.fwVersion.orEmpty()}")
        // Path hash mode: configured hash size minus one, 2 when unset.
        out[81] = (slot.config.behaviour?.pathHashSize ?: 0)
            .let { if (it in 1..3) it - 1 else 2 }.toByte()
        return out
    }

    /** MeshCore encodes this limit as one byte, so an effective value above
     *  255 cannot travel. */
    private fun maxChannels(): Int {
        // Watching always reports 64, regardless of the daemon's limit.
        if (watching) return 64
        return (session.capabilities.value?.maxChannelsPerSlot?.get(RmnProtocol.MESHCORE)
            ?: DEFAULT_MAX_CHANNELS).coerceIn(1, 255)
    }

    /**
     * Self info reply: 58 fixed bytes followed by the UTF-8 name with no terminator.
     */
    private fun selfInfo(): ByteArray {
        val slot = slot
        val radio = slot.config.radio
        val identity = slot.config.identity
        val name = (identity?.longName ?: "").encodeToByteArray()
        val out = ByteArray(58 + name.size)
        out[0] = 5
        out[1] = ADV_TYPE_CHAT.toByte()
        // An applied TX power of 0 is treated as unknown and the configured one is used.
        out[2] = (slot.appliedTxDbm.takeIf { it != 0 } ?: radio?.txPowerDbm ?: 0).toByte()
        // The highest TX limit over all radio ports, or 22 dBm when none are reported.
        out[3] = (session.capabilities.value?.radioPorts?.maxOfOrNull { it.txDbmMax } ?: 22).toByte()
        // Key bytes go to 4..35, truncated to 32.
        slot.publicKey.copyInto(out, 4, 0, minOf(32, slot.publicKey.size))
        val position = slot.config.position
        if (position != null && position.mode == RmnPositionMode.FIXED) {
            // The MeshCore wire carries 1e-6 degrees.
            putU32(out, 36, (position.latE7 / 10).toLong())
            putU32(out, 40, (position.lonE7 / 10).toLong())
            out[45] = 1
        }
        if (radio != null) {
            // Hz rounded to the nearest kHz: 869525400 gives 869525.
            putU32(out, 48, ((radio.frequencyHz + 500) / 1000).toLong())
            putU32(out, 52, radio.bandwidthHz.toLong())
            out[56] = radio.spreadingFactor.toByte()
            out[57] = radio.codingRate.toByte()
        }
        name.copyInto(out, 58)
        return out
    }

    /**
     * Time reply: code 9 and the current Unix time in whole seconds.
     */
    private fun curTime(): ByteArray {
        val out = ByteArray(5)
        out[0] = 9
        putU32(out, 1, currentTimeMs() / 1000)
        return out
    }

    /**
     * Start-of-contacts frame: code 2 followed by four zero bytes.
     */
    private fun contactsStart(): ByteArray {
        val out = ByteArray(5)
        out[0] = 2
        return out
    }

    /**
     * End-of-contacts frame carrying the cursor the companion can pass back on its next sync.
     */
    internal fun endOfContacts(cursor: Long): ByteArray {
        val out = ByteArray(5)
        out[0] = 4
        putU32(out, 1, cursor)
        return out
    }

    private fun channelInfo(index: Int): ByteArray {
        // Indexes at or past the reported channel count get NOT_FOUND; lower unused ones get an
        // empty 50-byte record.
        if (index >= maxChannels()) return err(MeshCoreErrorCode.NOT_FOUND)
        val channel = reportedChannels(slot.config.channels).firstOrNull { it.index == index }
        val out = ByteArray(50)
        out[0] = 18
        out[1] = index.toByte()
        if (channel != null) {
            putStr(out, 2, 32, channel.name)
            // Secrets are copied truncated to 16 bytes at offset 34.
            channel.secret.copyInto(out, 34, 0, minOf(16, channel.secret.size))
        }
        return out
    }

    private fun battAndStorage(): ByteArray {
        val status = session.deviceStatus.value
        // No status, or external power without a battery reading, reports 0.
        val mv = if (status != null && (status.batteryPct >= 0 || !status.externalPower)) status.batteryMv else 0
        val out = ByteArray(11)
        out[0] = 12
        // Millivolts go out low byte first in bytes 1 and 2; the remaining bytes are zero.
        out[1] = (mv and 0xFF).toByte()
        out[2] = ((mv ushr 8) and 0xFF).toByte()
        return out
    }

    private fun radioStats(): ByteArray {
        val status = session.slotStatus.value[slotUid]
        // Seeds the airtime baseline from the current slot status when no status event has arrived
        // yet.
        if (airUpdatedMs == 0L && status != null) integrateAirtime(status)
        val now = currentTimeMs()
        // Extrapolates to now with the latest utilisation without storing it, so repeated queries
        // do not double count.
        val airMs = airMs + if (airUpdatedMs > 0) (now - airUpdatedMs) * airUtilPct / 100.0 else 0.0
        val noiseFloor = status?.noiseFloorDbm ?: 0
        val out = ByteArray(14)
        out[0] = 24
        out[1] = 1
        // Noise floor as a signed 16-bit value, low byte first.
        out[2] = (noiseFloor and 0xFF).toByte()
        out[3] = ((noiseFloor shr 8) and 0xFF).toByte()
        // Total airtime in seconds.
        putU32(out, 10, (airMs / 1000).toLong())
        return out
    }

    // Flood scope reply: [0x1C][name[31]][16-byte region key], or just
    // [0x1C] when the slot has no default flood scope.
    private fun defaultFloodScope(): ByteArray {
        // An unset scope behaves like an empty name.
        val name = slot.config.behaviour?.defaultFloodScope.orEmpty()
        if (name.isEmpty()) return byteArrayOf(28)
        val out = ByteArray(1 + 31 + 16)
        out[0] = 28
        putStr(out, 1, 31, name)
        // The region key is derived from the name and placed after the 31-byte name field.
        MeshCoreRegionKey.keyFor(name).copyInto(out, 32)
        return out
    }

    // Auto-add config reply: [0x19][auto-add bitmask][max hops 0].
    private fun autoAddConfig(): ByteArray {
        // All five auto-add options are reported as enabled.
        val bits = MeshCoreAutoAdd(true, true, true, true, true).bitmask
        return byteArrayOf(25, bits.toByte(), 0)
    }

    /**
     * Sent reply: code 6, flood flag, 4-byte ack or tag, then the expected timeout in ms.
     */
    internal fun sent(flood: Boolean, ack: Int, timeoutMs: Int): ByteArray {
        val out = ByteArray(10)
        out[0] = 6
        out[1] = if (flood) 1 else 0
        putU32(out, 2, ack.toLong() and 0xFFFFFFFFL)
        putU32(out, 6, timeoutMs.toLong())
        return out
    }

    /**
     * Send confirmation push: code -126 (0x82), ack code, then round-trip time in ms.
     */
    private fun sendConfirmed(ack: Int, rttMs: Int): ByteArray {
        val out = ByteArray(9)
        out[0] = -126
        putU32(out, 1, ack.toLong() and 0xFFFFFFFFL)
        putU32(out, 5, rttMs.toLong())
        return out
    }

    /**
     * Key push frames are 33 bytes: the code, then the key truncated or zero-padded to 32.
     */
    private fun keyPush(code: Int, key: ByteArray): ByteArray {
        val out = ByteArray(33)
        out[0] = code.toByte()
        key.copyInto(out, 1, 0, minOf(32, key.size))
        return out
    }

    /**
     * 148-byte contact record using the same layout updateContact reads, plus a 4-byte cursor at
     * 144.
     */
    private fun contactRecord(code: Int, c: RmnContact, cursor: Long): ByteArray {
        val out = ByteArray(148)
        out[0] = code.toByte()
        c.publicKey.copyInto(out, 1, 0, 32)
        // A type of 0 is reported as a chat node.
        out[33] = (c.type.takeIf { it != 0 } ?: ADV_TYPE_CHAT).toByte()
        out[34] = if (hex(c.publicKey.copyOfRange(0, 6)) in favourites)
            FLAG_FAVOURITE.toByte() else 0
        // A 6-byte path with hash size 2 encodes as pathLenByte(2, 3) = 0x43; no known path is
        // 0xFF.
        val hashSize = c.pathHashSize.coerceIn(1, 3)
        out[35] = if (c.hasOutPath) pathLenByte(hashSize, c.outPath.size / hashSize).toByte()
        else (-1).toByte()
        c.outPath.copyInto(out, 36, 0, minOf(64, c.outPath.size))
        putStr(out, 100, 32, c.longName)
        val advert = adverts[hex(c.publicKey.copyOfRange(0, 6))]
        // The newer of the contact's and the last heard advert's timestamp.
        putU32(out, 132, maxOf(c.lastAdvertTs, advert?.ts ?: 0))
        // The contact's own coordinates win; the advert's are used otherwise, and nothing is
        // written unless both are known.
        val lat = c.latE6 ?: advert?.latE6
        val lon = c.lonE6 ?: advert?.lonE6
        if (lat != null && lon != null) {
            putU32(out, 136, lat.toLong() and 0xFFFFFFFFL)
            putU32(out, 140, lon.toLong() and 0xFFFFFFFFL)
        }
        putU32(out, 144, cursor)
        return out
    }

    /**
     * RX log frame: code -120, SNR×4 truncated (7.25 dB gives 29), RSSI as one byte, then the raw
     * packet.
     */
    private fun logRx(snr: Float, rssi: Int, raw: ByteArray): ByteArray {
        val out = ByteArray(raw.size + 3)
        out[0] = -120
        out[1] = (snr * 4).toInt().toByte()
        out[2] = rssi.toByte()
        raw.copyInto(out, 3)
        return out
    }

    /**
     * Direct message frame: SNR at 1, sender prefix at 4..9, path length at 10, the top six bits
     * of payload byte 4 at 11, bytes 0..3 at 12, and the text after byte 4 from 16.
     */
    private fun contactMessage(packet: RmnRxPacket): ByteArray? {
        val body = packet.payload
        // At least five payload bytes and a six-byte sender are required, else the message is not
        // queued.
        if (body.size < 5 || packet.fromKeyOrHash.size < 6) return null
        val out = ByteArray(body.size + 11)
        out[0] = 16
        out[1] = (packet.snrDb * 4).toInt().toByte()
        packet.fromKeyOrHash.copyInto(out, 4, 0, 6)
        out[10] = messagePathLen(packet).toByte()
        out[11] = (body[4].toInt() and 0xFF ushr 2).toByte()
        body.copyInto(out, 12, 0, 4)
        body.copyInto(out, 16, 5, body.size)
        return out
    }

    /**
     * Channel message frame: SNR at 1, channel at 4, path length at 5, zero at 6, bytes 0..3 at 7,
     * and the text after byte 4 from 11.
     */
    private fun channelMessage(packet: RmnRxPacket): ByteArray? {
        val body = packet.payload
        val channel = packet.channelIndex ?: return null
        if (body.size < 5) return null
        val out = ByteArray(body.size + 6)
        out[0] = 17
        out[1] = (packet.snrDb * 4).toInt().toByte()
        out[4] = channel.toByte()
        out[5] = messagePathLen(packet).toByte()
        out[6] = 0
        body.copyInto(out, 7, 0, 4)
        body.copyInto(out, 11, 5, body.size)
        return out
    }

    /**
     * Channel data frame: SNR, channel and path length, then the first three payload bytes and the
     * data whose length payload byte 2 gives.
     */
    private fun channelData(packet: RmnRxPacket): ByteArray? {
        val body = packet.payload
        val channel = packet.channelIndex ?: return null
        if (body.size < 3) return null
        val length = body[2].toInt() and 0xFF
        // A declared length longer than the payload is rejected.
        if (length > body.size - 3) return null
        val out = ByteArray(9 + length)
        out[0] = 27
        out[1] = (packet.snrDb * 4).toInt().toByte()
        out[4] = channel.toByte()
        out[5] = messagePathLen(packet).toByte()
        body.copyInto(out, 6, 0, 3 + length)
        return out
    }

    /** Encoded path length of a received message; 0xFF when there is no
      * header or the packet was routed directly. */
    private fun messagePathLen(packet: RmnRxPacket): Int {
        val mc = packet.meshcore ?: return 0xFF
        if (mc.routeType == ROUTE_TYPE_DIRECT || mc.routeType == ROUTE_TYPE_TRANSPORT_DIRECT) return 0xFF
        // A flood path of 4 bytes with hash size 2 gives 0x42.
        val hashSize = mc.pathHashSize.coerceIn(1, 3)
        return pathLenByte(hashSize, mc.path.size / hashSize)
    }

    /**
     * Trace data push: hop ids from byte 12, one SNR×4 byte per hop, then the final SNR.
     */
    private fun traceData(tag: Int, path: ByteArray, hashSize: Int, snrs: List<Float>, finalSnr: Float?): ByteArray {
        // Hash sizes 2, 4 and 8 map to codes 1 to 3; anything else uses code 0 and 1-byte ids.
        val hashSizeCode = when (hashSize) { 2 -> 1; 4 -> 2; 8 -> 3; else -> 0 }
        val effectiveSize = 1 shl hashSizeCode
        val hops = path.size / maxOf(1, hashSize)
        val ids = if (effectiveSize == hashSize) path.copyOfRange(0, effectiveSize * hops)
            // Other hash sizes are reduced to the first byte of each hop.
            else ByteArray(hops) { path[it * hashSize] }
        val out = ByteArray(12 + ids.size + hops + 1)
        out[0] = -119
        out[2] = ids.size.toByte()
        out[3] = hashSizeCode.toByte()
        putU32(out, 4, tag.toLong() and 0xFFFFFFFFL)
        ids.copyInto(out, 12)
        // SNRs arrive in dB and go out as SNR×4.
        for (i in 0 until hops)
            out[12 + ids.size + i] = ((snrs.getOrNull(i) ?: 0f) * 4).toInt().toByte()
        // The final SNR falls back to the last hop SNR, then to 0.
        val lastSnr = finalSnr ?: snrs.lastOrNull() ?: 0f
        out[12 + ids.size + hops] = (lastSnr * 4).toInt().toByte()
        return out
    }

    /**
     * Variant for hop lists: one id byte per hop and hash code 0; the last hop's SNR is repeated
     * as the final one.
     */
    private fun traceData(tag: Int, hops: List<RmnHop>): ByteArray {
        val ids = hops.map { (it.id.firstOrNull()?.toInt() ?: 0).toByte() }.toByteArray()
        val out = ByteArray(12 + ids.size + ids.size + 1)
        out[0] = -119
        out[2] = ids.size.toByte()
        putU32(out, 4, tag.toLong() and 0xFFFFFFFFL)
        ids.copyInto(out, 12)
        hops.forEachIndexed { i, hop -> out[12 + ids.size + i] = (hop.snrDb * 4).toInt().toByte() }
        out[12 + ids.size + ids.size] = ((hops.lastOrNull()?.snrDb ?: 0f) * 4).toInt().toByte()
        return out
    }

    /**
     * Path discovery push: code -115, target prefix at 2..7, then each path preceded by its length
     * byte.
     */
    private fun pathDiscoveryResponse(
        target: ByteArray,
        outPath: ByteArray, inPath: ByteArray, outHashSize: Int, inHashSize: Int
    ): ByteArray {
        val outHash = outHashSize.coerceIn(1, 3)
        val inHash = inHashSize.coerceIn(1, 3)
        val out = ByteArray(2 + 6 + 2 + outPath.size + inPath.size)
        out[0] = -115
        target.copyInto(out, 2, 0, minOf(6, target.size))
        out[8] = pathLenByte(outHash, outPath.size / outHash).toByte()
        outPath.copyInto(out, 9)
        out[9 + outPath.size] = pathLenByte(inHash, inPath.size / inHash).toByte()
        inPath.copyInto(out, 10 + outPath.size)
        return out
    }

    /**
     * Discovery response push: return SNR, RSSI, the response type combined with the low four node
     * type bits, outbound SNR, tag, then the public key; node type 2 gives 0x92.
     */
    private fun discoverResponse(r: RmnDiscoverResult): ByteArray {
        val out = ByteArray(2 + 8 + r.publicKey.size)
        out[0] = -114
        out[1] = (r.snrBackDb * 4).toInt().toByte()
        out[2] = r.rssiDbm.toByte()
        out[4] = (DISCOVER_RESP or (r.nodeType and 0x0F)).toByte()
        out[5] = (r.snrThereDb * 4).toInt().toByte()
        // An untagged result reuses the tag of the last accepted request.
        putU32(out, 6, r.tag ?: (discoverTag.toLong() and 0xFFFFFFFFL))
        r.publicKey.copyInto(out, 10)
        return out
    }

    /** Rebuilds a raw packet with the given relay path in place of its own.
      * Transport routes carry a four-byte code before the path length. */
    private fun withPath(raw: ByteArray, path: ByteArray): ByteArray? {
        val routeType = raw[0].toInt() and 0x03
        // Route types 0 and 3 carry the four-byte code, so the path length byte sits at offset 5;
        // otherwise at 1.
        var offset = if (routeType == 0 || routeType == 3) 5 else 1
        if (offset >= raw.size) return null
        val firstPathHeader = raw[offset].toInt() and 0xFF
        val hashSize = ((firstPathHeader ushr 6) and 0x03) + 1
        // The reserved top-bit value 3 gives size 4 and the packet is left out.
        if (hashSize > 3) return null
        // Skips over the old path: with length byte 0x42 at offset 1, two hops of two bytes leave
        // offset 6.
        offset += 1 + (firstPathHeader and 0x3F) * hashSize
        // A packet shorter than its declared path cannot be rewritten.
        if (offset > raw.size) return null
        return raw.copyOfRange(0, if (routeType == 0 || routeType == 3) 5 else 1) +
            byteArrayOf(pathLenByte(hashSize, path.size / hashSize).toByte()) +
            path +
            raw.copyOfRange(offset, raw.size)
    }

    /**
     * Advert timestamp in seconds and position in 1e-6 degrees; 0 coordinates mean none have been
     * heard.
     */
    internal data class Advert(val ts: Long, val latE6: Int, val lonE6: Int)

    companion object {
        /**
         * Sync arguments above this are treated as timestamps, not cursors.
         */
        private const val UNIX_TIME_FLOOR = 1_000_000_000L
        private const val FLAG_FAVOURITE = 1
        private const val ADV_TYPE_CHAT = 1
        // Offset of the advert's flags byte in its payload.
        private const val ADVERT_APP_DATA = 100
        // ADV_LATLON: the advert carries a position tail.
        private const val ADV_LATLON = 0x10
        private const val ROUTE_TYPE_TRANSPORT_FLOOD = 0x00
        /**
         * Direct route types; messagePathLen reports 0xFF for both.
         */
        private const val ROUTE_TYPE_DIRECT = 0x02
        private const val ROUTE_TYPE_TRANSPORT_DIRECT = 0x03
        /**
         * MeshCore payload types that rx dispatches on or noteAdvert filters for.
         */
        private const val PAYLOAD_TYPE_TXT_MSG = 0x02
        private const val PAYLOAD_TYPE_ADVERT = 0x04
        private const val PAYLOAD_TYPE_GRP_TXT = 0x05
        private const val PAYLOAD_TYPE_GRP_DATA = 0x06
        // Control-data discovery: DISCOVER_REQ in, DISCOVER_RESP pushed out.
        private const val DISCOVER_REQ = 0x80
        private const val DISCOVER_RESP = 0x90
        // Capacity defaults when the daemon has not reported its own.
        private const val DEFAULT_MAX_CONTACTS = 300
        private const val DEFAULT_MAX_CHANNELS = 40
        /**
         * Reported in byte 1 of the device info reply.
         */
        const val FIRMWARE_VER_CODE = 12
        // Fallback reply deadlines (ms) advertised in the sent reply.
        private const val FLOOD_TIMEOUT_MS = 20_000
        private const val DIRECT_TIMEOUT_MS = 8_000
        private const val TRACE_TIMEOUT_MS = 15_000
        private const val PATH_DISCOVERY_TIMEOUT_MS = 30_000

        // Path length byte: hash size minus one in the top two bits, hop
        // count in the low six.
        private fun pathLenByte(hashSize: Int, hops: Int): Int =
            ((hashSize - 1) shl 6) or (hops and 0x3F)

        /**
         * Any daemon code not listed becomes BAD_STATE.
         */
        fun errorCodeFor(code: RmnErrorCode): MeshCoreErrorCode = when (code) {
            RmnErrorCode.UNKNOWN_CONTACT, RmnErrorCode.NO_KEY, RmnErrorCode.UNKNOWN_SLOT -> MeshCoreErrorCode.NOT_FOUND
            RmnErrorCode.QUEUE_FULL, RmnErrorCode.STORAGE_FULL, RmnErrorCode.NO_FREE_SLOT -> MeshCoreErrorCode.TABLE_FULL
            RmnErrorCode.INVALID_ARGUMENT, RmnErrorCode.TEXT_TOO_LONG, RmnErrorCode.VALIDATION_FAILED, RmnErrorCode.DUPLICATE_NETWORK, RmnErrorCode.REGION_FORBIDS -> MeshCoreErrorCode.ILLEGAL_ARGUMENT
            RmnErrorCode.UNSUPPORTED -> MeshCoreErrorCode.UNSUPPORTED_COMMAND
            else -> MeshCoreErrorCode.BAD_STATE
        }
    }
}

// The byte helpers of FrameBytes.kt in the argument-first form this file calls them in.
private fun u32(bytes: ByteArray, offset: Int): Long = bytes.u32(offset)
private fun s32(bytes: ByteArray, offset: Int): Int = bytes.s32(offset)
private fun putU32(bytes: ByteArray, offset: Int, value: Long) = bytes.putU32(offset, value)
private fun key(bytes: ByteArray, offset: Int): ByteArray = bytes.key(offset)
private fun putStr(bytes: ByteArray, offset: Int, width: Int, value: String) = bytes.putStr(offset, width, value)
private fun cString(bytes: ByteArray, offset: Int, width: Int): String = bytes.cString(offset, width)
private fun hex(bytes: ByteArray): String = bytes.hex()
