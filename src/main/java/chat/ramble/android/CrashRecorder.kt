/*
 * Records an uncaught exception's stack trace in a file under the app's files folder before the
 * process dies, so that the next launch can offer the log (CrashReportDialog) and then clear it.
 */
package chat.ramble.android

import android.content.Context
import java.io.File

object CrashRecorder {
    private const val FILE_NAME = "crash.log"

    /** Chains to the previous handler, so the process still dies as it would have. */
    fun install(context: Context) {
        val file = file(context)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { file.writeText("Thread ${thread.name}\n${error.stackTraceToString()}") }
            previous?.uncaughtException(thread, error)
        }
    }

    /** The recorded crash log, or null when there is none. */
    fun pending(context: Context): String? =
        file(context).takeIf { it.exists() }?.readText()?.takeIf { it.isNotBlank() }

    fun clear(context: Context) {
        file(context).delete()
    }

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)
}
