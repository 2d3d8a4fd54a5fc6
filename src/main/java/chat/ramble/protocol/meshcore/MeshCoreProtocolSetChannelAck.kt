package chat.ramble.protocol.meshcore

import kotlinx.coroutines.CompletableDeferred

/** Await the device's answer to a set-channel command. */
internal suspend fun awaitSetChannelAck(done: CompletableDeferred<Boolean>): Boolean = done.await()
