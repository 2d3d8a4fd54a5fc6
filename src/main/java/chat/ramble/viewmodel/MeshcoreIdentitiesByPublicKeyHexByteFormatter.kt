/*
 * Byte to two lowercase hex digits; masking makes -1 become ff.
 */
package chat.ramble.viewmodel

private object MeshcoreIdentitiesByPublicKeyHexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = (b.toInt() and 0xFF).toString(16).padStart(2, '0')
}
