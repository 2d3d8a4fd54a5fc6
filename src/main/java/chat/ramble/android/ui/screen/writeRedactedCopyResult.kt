/*
 * Streams a redacted database copy into a user-chosen content URI and turns every failure into a
 * Result.
 */
package chat.ramble.android.ui.screen

import android.content.Context
import android.net.Uri
import chat.ramble.persistence.recovery.AndroidDatabaseRecovery

/**
 * Open [uri] for writing and stream the redacted copy into it. Both the open and the copy are
 * folded into one [Result] so the caller always reaches a terminal notice.
 */
internal fun writeRedactedCopyResult(
    context: Context,
    uri: Uri,
    recovery: AndroidDatabaseRecovery,
): Result<Unit> = runCatching {
    // openOutputStream may return null, and error() then throws IllegalStateException, which
    // runCatching captures as a failure.
    val out = context.contentResolver.openOutputStream(uri)
        ?: error("could not open the chosen file")
    // use closes the stream even when the copy throws.
    out.use { recovery.writeRedactedCopy(it) }
}
