/*
 * Builds the SQLite driver for the app database. It opens the file-backed "ramble.db", then runs a
 * trivial query so that any open or schema error shows up here. On failure it records what went
 * wrong in DatabaseHealthStore and hands back an in-memory database instead of throwing.
 */
package chat.ramble.persistence

import android.content.Context
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import chat.ramble.db.RambleDatabase
import chat.ramble.persistence.recovery.DatabaseHealthStore
import chat.ramble.persistence.recovery.DatabaseOpenFailure

class DatabaseDriverFactory(private val context: Context) {

    fun createDriver(): SqlDriver {
        val opened = AndroidSqliteDriver(
            schema = RambleDatabase.Schema,
            context = context,
            name = "ramble.db",
        )
        try {
            // The user_version result is discarded, because only the success of the query matters.
            opened.executeQuery(
                identifier = null,
                sql = "PRAGMA user_version",
                mapper = { cursor ->
                    cursor.next()
                    QueryResult.Value(cursor.getLong(0))
                },
                parameters = 0,
                binders = null,
            )
        } catch (error: Throwable) {
            // Close errors are swallowed, so they cannot replace the original failure being
            // reported.
            runCatching { opened.close() }
            // Records the error's qualified class name, falling back to the simple name and then
            // to "Throwable". A null message becomes empty, and the expected schema version is
            // stored alongside.
            DatabaseHealthStore.markFailed(
                DatabaseOpenFailure(
                    error::class.qualifiedName ?: error::class.simpleName ?: "Throwable",
                    error.message.orEmpty(),
                    RambleDatabase.Schema.version,
                ),
            )
            // Fall back to an in-memory database so the app can still start.
            return AndroidSqliteDriver(
                schema = RambleDatabase.Schema,
                context = context,
                name = null,
            )
        }
        // Reached only when the probe query succeeded.
        return opened
    }
}
