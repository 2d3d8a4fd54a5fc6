/*
 * Exception carrying an RmnErrorCode together with a readable message for multi-node errors.
 */
package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnErrorCode

class MultiNodeException(val code: RmnErrorCode, message: String) : Exception(message)
