/*
 * Builds a pair of a nullable string and an optional string pair.
 */
package chat.ramble.viewmodel

internal infix fun String?.dmRetryPolicyKeyPair(
    value: Pair<String, String>?,
): Pair<String?, Pair<String, String>?> = this to value
