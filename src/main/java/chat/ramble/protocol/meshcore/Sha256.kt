/*
 * SHA-256 through the JDK's MessageDigest.
 */
package chat.ramble.protocol.meshcore

import java.security.MessageDigest

object Sha256 {
    fun digest(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
}
