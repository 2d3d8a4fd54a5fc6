/*
 * A decoding error whose unsupported flag separates unrecognized codes from malformed MCOtxt data.
 */
package chat.ramble.domain.mcoimg

internal class McoTxtException(message: String, val unsupported: Boolean = false) : IllegalArgumentException(message)
