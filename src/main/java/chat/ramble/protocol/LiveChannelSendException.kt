/*
 * Exception type that carries only a message and no wrapped cause.
 */
package chat.ramble.protocol

class LiveChannelSendException(message: String) : Exception(message)
