/*
 * Turns a hint decision into stored text and writes it under one fixed app-state key, rethrowing
 * cancellation but dropping any other failure.
 */
package chat.ramble.viewmodel

import chat.ramble.viewmodel.ChatViewModel.ShortNameHintDecision

import java.util.concurrent.CancellationException

/**
 * Persist a [shortNameHintDecision]: "done" for a dismissed conversation, "msg:<id>" for a
 * claimed message, nothing for [ShortNameHintDecision.Nothing]. Best-effort: failures are
 * ignored and the next emission writes again.
 */
suspend fun ChatViewModel.recordShortNameHint(decision: ShortNameHintDecision) {
        val stored =
            when (decision) {
                ShortNameHintDecision.Done -> "done"
                is ShortNameHintDecision.Claim -> "msg:${decision.messageId}"
                // Returns from the whole function before any write, so the repository is touched
                // only for Done or Claim; a claim of message 42 stores "msg:42".
                ShortNameHintDecision.Nothing -> return
            }
        try {
            appStateRepository.set("hint:shortNameForwarding", stored)
        } catch (e: CancellationException) {
            throw e // cooperative cancellation must never be swallowed
        } catch (_: Exception) {
            // best-effort; next emission retries
        }
}
