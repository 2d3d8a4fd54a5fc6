/*
 * Null-aware array content comparison used by Identity.equals for its optional public key.
 */

package chat.ramble.domain.model

internal fun ByteArray?.contentEqualsNullable(other: ByteArray?): Boolean {
    return when {
        this == null -> other == null
        else -> other != null && contentEquals(other)
    }
}
