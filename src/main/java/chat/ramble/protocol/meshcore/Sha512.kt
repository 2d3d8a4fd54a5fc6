/*
 * SHA-512 through the JDK's MessageDigest.
 */
package chat.ramble.protocol.meshcore

import java.security.MessageDigest

object Sha512 {
    fun digest(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(data)
}
