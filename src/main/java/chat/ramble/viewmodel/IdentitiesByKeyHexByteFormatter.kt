/*
 * Formats one byte as two lowercase hex digits, masking sign bits.
 */
package chat.ramble.viewmodel

private object IdentitiesByKeyHexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = (b.toInt() and 0xFF).toString(16).padStart(2, '0')
}
