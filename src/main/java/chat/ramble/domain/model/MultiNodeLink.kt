/*
 * Models one radio link as a single serializable class covering both transports: only the fields
 * that match type are set, and the others keep their empty or zero defaults, as the companion
 * factories ensure.
 */
package chat.ramble.domain.model

import kotlinx.serialization.Serializable

/**
 * One radio link of a multi-node session: either a BLE device (address and advertised name) or a
 * TCP node (host and port).
 */
@Serializable
public data class MultiNodeLink(
  val type: Type,
  val bleAddress: String = "",
  val bleName: String = "",
  val host: String = "",
  val port: Int = 0,
) {
  public enum class Type { BLE, TCP }

  /** Stable identity for node matching. */
  public val key: String
    get() =
      when (type) {
        Type.BLE -> "ble:$bleAddress"
        // The TCP key includes the port, so one host on ports 1 and 2 yields the distinct keys
        // tcp:h:1 and tcp:h:2.
        Type.TCP -> "tcp:$host:$port"
      }

  /** Best human label: the BLE advertised name, else the BLE address; `host:port` for TCP. */
  public val displayName: String
    get() =
      when (type) {
        // An empty advertised name falls back to the address.
        Type.BLE -> bleName.ifEmpty { bleAddress }
        Type.TCP -> "$host:$port"
      }

  public companion object {
    public fun ble(address: String, name: String): MultiNodeLink =
      MultiNodeLink(type = Type.BLE, bleAddress = address, bleName = name)

    public fun tcp(host: String, port: Int): MultiNodeLink =
      MultiNodeLink(type = Type.TCP, host = host, port = port)
  }
}
