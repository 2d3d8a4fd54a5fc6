/*
 * Supports recovery when the app's database will not open. It can build a read-only diagnostic
 * report, stream a redacted copy of the database, or delete the database outright, all against the
 * same file in the app's database directory. The redacted export checkpoints the live database
 * first, then changes only a temporary copy in the cache directory, which is removed afterward
 * whether or not the export succeeds.
 */
package chat.ramble.persistence.recovery

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.OutputStream

class AndroidDatabaseRecovery(private val context: Context) {

    /**
     * Resolved on every access, so each use sees the current path and whether the file exists.
     */
    private val file: File get() = context.getDatabasePath("ramble.db")

    /**
     * Errors from opening or reading the file become text in databaseError instead of being
     * thrown, and values read before the failure, such as version, are still reported.
     */
    fun diagnostics(failure: DatabaseOpenFailure): DatabaseDiagnostics {
        var sqliteVersion: String? = null
        var version: Long? = null
        val schemaObjects = mutableListOf<SchemaObject>()
        val databaseError: String? = if (file.exists()) {
            try {
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
                    version = database.version.toLong()
                    sqliteVersion = database.rawQuery("SELECT sqlite_version()", null).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
                    // Sorting type descending puts every table before every index, for example
                    // tables a, b and then indexes x, y, with each group ordered by name.
                    database.rawQuery("SELECT type, name, sql FROM sqlite_master WHERE type IN ('table','index') AND name NOT LIKE 'sqlite_%' ORDER BY type DESC, name", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            val type = cursor.getString(0)
                            val name = cursor.getString(1)
                            val rows = if (type == "table") {
                                runCatching {
                                    // The name is double-quoted as an identifier, and a count that
                                    // throws leaves rows null instead of ending the listing.
                                    database.rawQuery("SELECT count(*) FROM \"$name\"", null).use { c ->
                                        if (c.moveToFirst()) c.getLong(0) else null
                                    }
                                }.getOrNull()
                            } else null
                            schemaObjects += SchemaObject(type, name, rows, cursor.getString(2))
                        }
                    }
                }
                null
            } catch (e: Exception) {
                "${e::class.simpleName}: ${e.message}"
            }
        } else "database file not found at ${file.path}"

        val info = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        @Suppress("DEPRECATION")
        val code = if (Build.VERSION.SDK_INT >= 28) info?.longVersionCode else info?.versionCode?.toLong()
        val app = "${info?.versionName ?: "?"} (${code ?: "?"}) · 00f12ac6"
        val device = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), " +
            "${Build.MANUFACTURER} ${Build.MODEL}"

        return DatabaseDiagnostics(
            appVersion = app,
            platform = device,
            sqliteVersion = sqliteVersion,
            databaseVersion = version,
            expectedVersion = failure.expectedVersion,
            errorType = failure.errorType,
            errorMessage = failure.errorMessage,
            fileSizeBytes = if (file.exists()) file.length() else null,
            objects = schemaObjects,
            inspectionError = databaseError,
        )
    }

    @Throws(IOException::class)
    fun writeRedactedCopy(out: OutputStream) {
        // Fold the WAL into the main file first so we read one consistent file directly on disk.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
        }

        // Work on a throwaway copy, never the live database: redaction is irreversible.
        val copy = File(context.cacheDir, "ramble-redacted-${System.currentTimeMillis()}.db")
        try {
            // Overwriting covers a leftover file that has the same millisecond name.
            file.copyTo(copy, overwrite = true)
            SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
                // Keep foreign key enforcement from interfering with the redaction statements.
                db.execSQL("PRAGMA foreign_keys=OFF")

                val tables = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'",
                    null,
                ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

                // Builds one ColumnInfo per column of every user table from table_info's name,
                // type, notnull and dflt_value fields, and a missing declared type becomes an
                // empty string.
                val columns = tables.flatMap { table ->
                    db.rawQuery("PRAGMA table_info(\"$table\")", null).use { c ->
                        val name = c.getColumnIndexOrThrow("name")
                        val type = c.getColumnIndexOrThrow("type")
                        val notNull = c.getColumnIndexOrThrow("notnull")
                        val default = c.getColumnIndexOrThrow("dflt_value")
                        // The sequence ends at the first null, when the cursor runs out, and
                        // toList drains it before use closes the cursor.
                        generateSequence {
                            if (c.moveToNext()) ColumnInfo(
                                table = table,
                                name = c.getString(name),
                                declaredType = c.getString(type).orEmpty(),
                                notNull = c.getInt(notNull) == 1,
                                defaultValue = if (c.isNull(default)) null else c.getString(default),
                            ) else null
                        }.toList()
                    }
                }

                // If any redaction statement throws, endTransaction runs without success and rolls
                // all of them back. The exception then propagates, and the finally block below
                // still deletes the copy.
                db.beginTransaction()
                try {
                    DatabaseRedaction.statements(columns).forEach(db::execSQL)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // Bulk writes journal the old content; a file VACUUM rebuilds it from scratch so
                // nothing redacted survives in freed pages either.
                db.execSQL("VACUUM")
            }

            // Only the copy's bytes are written, and out is left open for the caller.
            copy.inputStream().use { it.copyTo(out) }
        } finally {
            // Return values are ignored, so missing sidecar files do no harm.
            copy.delete()
            File("${copy.path}-journal").delete()
            File("${copy.path}-wal").delete()
            File("${copy.path}-shm").delete()
        }
    }

    /**
     * Returns false when Android reports that nothing was deleted.
     */
    fun deleteDatabase(): Boolean {
        // Removes the .db and its -wal / -shm.
        return context.deleteDatabase("ramble.db")
    }
}
