// Stand-in for the outside migration framework: a migrator's saved state and its results.
package com._1c.dmf.migrator

interface IPersistenceManager {
    fun saveMigration(data: ByteArray)

    fun migrationExists(): Boolean

    fun loadMigration(): ByteArray

    fun deleteMigration()
}

/** The rows a migration wrote to a table. */
data class ControlResult(val tableName: String, val rowCount: Int)
