package chat.ramble.connection.multinode

import chat.ramble.protocol.multinode.RmnResult
import chat.ramble.protocol.multinode.RmnSlotConfig
import chat.ramble.protocol.multinode.RmnToDevice

/**
 * Validate a candidate slot config. Returns the node's
 * [RmnResult] for the request.
 */
suspend fun MultiNodeSession.validateSlotConfig(
    config: RmnSlotConfig,
): RmnResult = request(RmnToDevice.ValidateSlotConfig(config = config))
