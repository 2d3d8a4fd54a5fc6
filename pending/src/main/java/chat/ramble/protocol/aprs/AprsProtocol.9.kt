/*
 * Sends APRS reactions and re-sends direct messages through the current transmitting station, and
 * records the results in AprsStore. sendReaction works out where the target message lives and
 * encodes a RambleFrame reaction for that scope. It transmits the frame, then stores the reaction
 * and emits it on the event flow. resend first drops any pending retries for the same row under
 * stateMutex, resets the row's send state to SENDING, and then hands off to send.
 */
package chat.ramble.protocol.aprs

import chat.ramble.domain.model.Contact
import chat.ramble.domain.model.DmRetryBoard
import chat.ramble.domain.model.Reaction
import chat.ramble.domain.model.SendState
import chat.ramble.protocol.meshtastic.ProtocolEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AprsProtocol(
  private val station: () -> AprsTxStation?,
  private val store: AprsStore,
  private val nodeId: String,
  private val clock: () -> Long,
  private val retryBoard: DmRetryBoard = DmRetryBoard(),
) {
  private var networkId: String? = null

  private val _events = MutableSharedFlow<ProtocolEvent>()

  /**
   * Guards pendingDms; resend only changes the map while holding this lock.
   */
  private val stateMutex = Mutex()

  // Outstanding direct messages awaiting an ack, keyed by their pending id.
  private val pendingDms = HashMap<String, PendingDm>()

  /**
   * React to a message in a channel or a DM, sent over RF as a Ramble frame.
   * Best-effort: the reaction is not tracked or re-sent.
   */
  suspend fun sendReaction(messageId: String, emoji: String, path: AprsPath): Result<Unit> {
    // Each lookup that comes up empty returns a failure rather than throwing, so callers receive
    // the reason inside the Result.
    val s = station() ?: return Result.failure(IllegalStateException("Set up an APRS identity for this network to send."))
    val msg = store.getMessage(messageId) ?: return Result.failure(IllegalStateException("Message not found."))
    val ref = AprsRowRef.of(msg.id) ?: return Result.failure(IllegalStateException("This message has no APRS message ID to react to."))
    val nid = networkId ?: return Result.failure(IllegalStateException("This node has no APRS network."))

    // The reaction goes where the message lives:
    //  * general channel -> the general scope.
    //  * DM   -> a Ramble station only.
    //  * other channel -> the hashtag channel it was read in.
    val scope = when {
      // The general channel is matched before the null check, because a DM is identified by having
      // no channelId.
      msg.channelId != null && msg.channelId == generalKey() -> RambleFrame.Scope.General
      msg.channelId == null -> {
        val contactId = msg.dmContactId ?: return Result.failure(IllegalStateException("Message not found."))
        val contact = store.getContact(contactId)
          ?: return Result.failure(IllegalStateException("Message not found."))
        val call = contact.hexUserId
        // A DM reaction is only sent when the contact is a Ramble station, and its callsign is
        // uppercased for the frame.
        if (!isRambleStation(call)) {
          return Result.failure(IllegalStateException("$call cannot see reactions."))
        }
        RambleFrame.Scope.Direct(call.uppercase())
      }
      else -> {
        val channels = store.hashtagChannels(nodeId, nid)
        val channelId = channels.firstOrNull { it.conversationKey == msg.channelId }?.channelId
          ?: return Result.failure(IllegalStateException("Reactions are not sent in this channel."))
        RambleFrame.Scope.Hashtag(channelId)
      }
    }

    // Sanitizing and then trimming can leave nothing, for example an emoji string of only
    // whitespace, which is rejected before anything is transmitted.
    val text = RambleFrame.sanitizeText(emoji).trim()
    if (text.isEmpty()) return Result.failure(IllegalArgumentException("Nothing to send."))

    runCatching {
      val frame = RambleFrame.Reaction(scope = scope, target = ref, text = text)
      transmit(s, path, RambleFrame.encode(frame))
    }.onFailure { return Result.failure(it) }

    // The reaction is stored and emitted only after the transmit succeeded, with the sender id
    // built from the station address, so local state marks it SENT.
    runCatching {
      val reaction = Reaction(
        messageId = msg.id,
        senderId = Contact.aprsId(s.address.text),
        emoji = text,
        timestampMs = clock(),
        sendState = SendState.SENT,
      )
      store.addReaction(reaction)
      _events.emit(ProtocolEvent.ReactionReceived(reaction))
    }.onFailure { return Result.failure(it) }

    return Result.success(Unit)
  }

  suspend fun resend(
    rowId: String,
    addressee: String,
    text: String,
    path: AprsPath,
    noGate: Boolean = false,
  ): Result<String> {
    val to = addressee.uppercase()
    // Cancels every pending retry job for this row and removes its entry, so an earlier attempt
    // cannot keep firing alongside the new send.
    stateMutex.withLock { pendingDms.entries.filter { it.value.rowId == rowId }.forEach { it.value.job?.cancel(); pendingDms.remove(it.key) } }
    retryBoard.clear(rowId)
    store.updateSendState(rowId, SendState.SENDING, null)
    // Any addressee other than ALL counts as direct; for example, "all" uppercases to ALL and goes
    // out as a non-direct message.
    return send(to = to, text = text, path = path, isDirect = to != "ALL", resendRowId = rowId, noGate = noGate)
  }
}
