/*
 * Stores one saved device row; capabilities and slots may be null.
 */
package chat.ramble.db

data class MultiNodeDeviceEntity (
  val deviceId: String,
  val name: String,
  val linkJson: String,
  val hwModel: String,
  val fwVersion: String,
  val capabilities: ByteArray?,
  val slots: ByteArray?,
  val lastConnectedMs: Long
)
