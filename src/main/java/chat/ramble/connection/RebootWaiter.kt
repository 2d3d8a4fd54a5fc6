/*
 * One suspending call runs two polling loops on the caller's coroutine, both timed from one start
 * stamp, so the fixed reboot delay counts toward the overall cap. The first loop only reports
 * progress, and the second tracks how long the link has stayed up without a break and decides the
 * result.
 */
package chat.ramble.connection

import chat.ramble.util.currentTimeMs
import kotlinx.coroutines.delay

/**
 * Waits for a device to come back after a firmware reboot.
 *
 * It first waits [FIRMWARE_REBOOT_DELAY_MS], then calls [forceReconnect]. After that it polls
 * [isConnected] until the link has stayed up for [REBOOT_HANDSHAKE_GRACE_MS] or
 * [REBOOT_MAX_WAIT_SECONDS] have passed since the start. Progress goes to [onPhase] as a phase
 * and the elapsed whole seconds.
 */
object RebootWaiter {
  /**
   * Phase 1 ignores the link state entirely, and with its 500 ms sleeps it reports seconds 0
   * through 7.
   */
  const val FIRMWARE_REBOOT_DELAY_MS = 8_000L

  /**
   * How long the link must stay connected without interruption after the reconnect before the
   * reboot is considered verified.
   */
  const val REBOOT_HANDSHAKE_GRACE_MS = 5_000L

  /** Total time, counted from the start of the wait, before giving up. */
  const val REBOOT_MAX_WAIT_SECONDS = 120

  /**
   * Runs the reboot wait.
   *
   * Returns `true` when the device reconnected within the timeout and held the link through
   * the grace window, `false` if it did not in time.
   */
  suspend fun await(
    isConnected: () -> Boolean,
    forceReconnect: suspend () -> Unit,
    onPhase: (RebootPhase, Int) -> Unit,
  ): Boolean {
    val started = currentTimeMs()
    val msPerSec = 1_000L

    // Phase 1: give the firmware time to reboot.
    while (currentTimeMs() - started < FIRMWARE_REBOOT_DELAY_MS) {
      onPhase(RebootPhase.WAITING_FOR_DISCONNECT, ((currentTimeMs() - started) / msPerSec).toInt())
      delay(500)
    }

    // Trigger reconnect against the freshly booted firmware.
    forceReconnect()

    // Phase 2: wait until the link has been up continuously for the grace window. Any poll that
    // sees the link down resets the window.
    var stableSince = -1L
    while (true) {
      val now = currentTimeMs()
      val elapsedSec = ((now - started) / msPerSec).toInt()
      // This is checked before the link is polled, and the 8 s delay already counts, so phase 2
      // has at most about 112 s.
      if (elapsedSec >= REBOOT_MAX_WAIT_SECONDS) return false

      val connectedNow = isConnected()
      // Only the first connected poll of a run sets the stamp, and later ones keep it, so the
      // window measures unbroken uptime.
      if (connectedNow && stableSince < 0L) {
        stableSince = now
      } else if (!connectedNow) {
        stableSince = -1L
      }

      onPhase(
        if (stableSince > 0L) RebootPhase.VERIFYING else RebootPhase.WAITING_FOR_RECONNECT,
        elapsedSec,
      )
      // For example, if the link is first seen up at 20.0 s, the poll at 25.0 s returns true
      // unless a poll in between saw it down.
      if (stableSince > 0L && now - stableSince >= REBOOT_HANDSHAKE_GRACE_MS) return true
      delay(500)
    }
  }
}
