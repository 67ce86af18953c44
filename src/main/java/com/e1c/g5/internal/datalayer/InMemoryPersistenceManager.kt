/*
 * Holds one migration payload in memory; each save replaces it, and delete clears it.
 */
package com.e1c.g5.internal.datalayer

import com._1c.dmf.migrator.IPersistenceManager

internal class InMemoryPersistenceManager : IPersistenceManager {

    private var data: ByteArray? = null

    override fun saveMigration(data: ByteArray) {
        this.data = data
    }

    override fun migrationExists(): Boolean = data != null

    /**
     * Throws if called before any save or after delete, so check migrationExists first.
     */
    override fun loadMigration(): ByteArray = data!!

    override fun deleteMigration() {
        data = null
    }
}
