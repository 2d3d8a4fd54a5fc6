/*
 * Command constants and a stateless command builder sit beside Assembler, which keeps state
 * between calls and is fed one received message at a time. feed accepts two layouts: an event
 * notification whose event byte marks received data, or a plain RX_DATA command. It cuts either
 * one down to a fragment, appends fragments in order and returns the whole frame when the final
 * fragment arrives.
 */
package chat.ramble.connection.ble

/**
 * Benshi-style TNC framing: BLE UUIDs, the notification-registration command and a reassembler
 * for received data fragments.
 */
object BenshiTnc {
  /** Service UUID. */
  const val SERVICE_UUID = "00001100-d102-11e1-9b23-00025b00a5a5"

  /** Write characteristic UUID. */
  const val WRITE_UUID = "00001101-d102-11e1-9b23-00025b00a5a5"

  /** Indicate characteristic UUID. */
  const val INDICATE_UUID = "00001102-d102-11e1-9b23-00025b00a5a5"

  // Command group and the commands within it that this code handles.
  private const val GROUP_BASIC = 0x0002
  private const val CMD_EVENT_NOTIFICATION = 0x0009
  private const val CMD_REGISTER_NOTIFICATION = 0x0006
  private const val CMD_RX_DATA = 0x0039

  // Event type carried by an EVENT_NOTIFICATION frame that holds received data.
  private const val EVENT_DATA_RXD = 0x02
  val REGISTER_EVENTS: List<Int> = listOf(0x01)

  /**
   * Builds a `REGISTER_NOTIFICATION` command for the given event type. Framing: 2-byte group ID,
   * 2-byte command word, then the event-type byte.
   */
  fun registerNotification(eventType: Int): ByteArray =
    byteArrayOf(
      0x00,
      GROUP_BASIC.toByte(),
      0x00,
      CMD_REGISTER_NOTIFICATION.toByte(),
      (eventType and 0xFF).toByte(),
    )

  /**
   * Reassembles received data fragments into one frame.
   *
   * Each accepted message starts with a 2-byte group and a 2-byte command word (top bit set
   * marks a reply, which is ignored). The data part begins with a header byte:
   *
   * ```
   *   bit 7      -> final fragment
   *   bit 6      -> a trailing byte follows the fragment and is dropped
   *   bits 0..5  -> fragment index
   * ```
   *
   * Fragments must arrive in index order starting at 0. Returning null means "need more
   * fragments" or "not a data message".
   */
  class Assembler {
    private var buffer: ByteArray? = null
    private var lastIndex: Int = -1

    fun feed(message: ByteArray): ByteArray? {
      // Four bytes of group and command plus at least one more byte are needed.
      if (message.size < 5) return null

      val group = ((message[0].toInt() and 0xFF) shl 8) or (message[1].toInt() and 0xFF)
      val commandWord = ((message[2].toInt() and 0xFF) shl 8) or (message[3].toInt() and 0xFF)
      // For example, word 0x8039 gives command 0x0039 with the reply bit set, so the message is
      // dropped.
      val command = commandWord and 0x7FFF
      val isReply = (commandWord and 0x8000) != 0
      if (group != GROUP_BASIC || isReply) return null

      val data =
        if (command == CMD_EVENT_NOTIFICATION && message[4] == EVENT_DATA_RXD.toByte()) {
          // The event-type byte at offset 4 is skipped here, whereas for RX_DATA the fragment
          // header itself sits at offset 4.
          message.copyOfRange(5, message.size)
        } else {
          if (command != CMD_RX_DATA) return null
          message.copyOfRange(4, message.size)
        }
      if (data.isEmpty()) return null

      val header = data[0].toInt()
      val isFinal = (header and 0x80) != 0
      val trailing = if ((header and 0x40) != 0) 1 else 0
      // Six bits limit a frame to 64 fragments.
      val index = header and 0x3F
      // For example, data C1 aa bb cc is final, has a trailing byte and has index 1, so end is 3
      // and the fragment is aa bb.
      val end = data.size - trailing
      if (end < 1) return null
      val fragment = data.copyOfRange(1, end)

      // Index 0 always starts a new frame and discards any unfinished one.
      if (index == 0) {
        buffer = fragment
      } else {
        val current = buffer
        // A gap or a repeated index drops the partial frame, and further fragments return null
        // until index 0 comes again.
        if (current == null || index != lastIndex + 1) {
          buffer = null
          lastIndex = -1
          return null
        }
        buffer = current + fragment
      }
      lastIndex = index

      if (!isFinal) return null
      val assembled = buffer
      // State is cleared before returning so the next index-0 fragment starts fresh.
      buffer = null
      lastIndex = -1
      return assembled
    }
  }
}
