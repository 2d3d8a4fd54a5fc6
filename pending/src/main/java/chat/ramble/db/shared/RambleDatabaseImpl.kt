/*
 * Extension members on the RambleDatabase class object hand out the schema of RambleDatabaseImpl
 * and build a RambleDatabaseImpl over whatever SqlDriver the caller supplies.
 */
package chat.ramble.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import chat.ramble.db.RambleDatabase

import kotlin.Unit
import kotlin.reflect.KClass

val KClass<RambleDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = RambleDatabaseImpl.Schema

fun KClass<RambleDatabase>.newInstance(driver: SqlDriver): RambleDatabase =
    RambleDatabaseImpl(driver)
