package chat.ramble.protocol

import chat.ramble.protocol.meshcore.Sha256

/**
 * The well-known key for a MeshCore **hashtag channel**. Hashtag channels are unlocked by the channel name
 * alone: the shared 16-byte key is the first 16 bytes of SHA-256 over the UTF-8 name (including the leading
 * `#`), so anyone derives the same key for the same name.
 */
object HashtagChannelKey {
    /** Channel keys are 16 bytes. */
    const val KEY_SIZE = 16

    /**
     * The 16-byte shared key for [name]. [name] must be a hashtag channel name (starts with `#` and has
     * at least one more character, e.g. `#general`).
     */
    fun derive(name: String): ByteArray {
        require(name.startsWith("#") && name.length > 1) { "not a hashtag channel name" }
        return Sha256.digest(name.encodeToByteArray()).copyOfRange(0, KEY_SIZE)
    }
}
