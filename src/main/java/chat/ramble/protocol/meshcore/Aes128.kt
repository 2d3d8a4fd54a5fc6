/*
 * Raw AES in ECB mode with no padding through the JDK's Cipher. Input must be a whole number of
 * 16-byte blocks; the key length picks AES-128 or AES-256.
 */
package chat.ramble.protocol.meshcore

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Aes128 {
    fun encryptEcb(key: ByteArray, data: ByteArray): ByteArray = ecb(Cipher.ENCRYPT_MODE, key, data)

    fun decryptEcb(key: ByteArray, data: ByteArray): ByteArray = ecb(Cipher.DECRYPT_MODE, key, data)

    private fun ecb(mode: Int, key: ByteArray, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(mode, SecretKeySpec(key, "AES"))
        return cipher.doFinal(data)
    }
}
