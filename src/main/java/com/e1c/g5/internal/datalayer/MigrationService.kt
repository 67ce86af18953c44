/*
 * Exposes a G5Migrator through IMigrationService. Callers drive a migration as prepare, execute,
 * switchToNewScheme, then commitMigration, or call revertMigration after any step. The migrator is
 * created once per service with the given persistence manager and converter storage, and every
 * step uses that migrator and the one connection. Calling a step out of order fails inside the
 * migrator and surfaces through wrap.
 */
package com.e1c.g5.internal.datalayer

import com._1c.dmf.migrator.ControlResult
import com._1c.dmf.migrator.IPersistenceManager
import com.e1c.g5.datalayer.IMigrationService
import com.e1c.g5.datalayer.MigrationDatabaseException
import com.e1c.g5.datalayer.MigrationInternalException
import com.e1c.g5.datalayer.MigrationModelInfo
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.datalayer.migration.G5Migrator
import com.e1c.g5rt.datalayer.migration.comparison.IG5ConverterStorage
import com.e1c.g5rt.types.IG5Type
import java.sql.Connection
import java.sql.SQLException

/**
 * Runs each step on the migrator over [connection], closed after the commit or the revert. A
 * failure caused by an SQLException is a MigrationDatabaseException, any other a MigrationInternalException.
 */
internal class MigrationService(
    private val connection: Connection,
    persistenceManager: IPersistenceManager,
    converterStorage: IG5ConverterStorage,
) : IMigrationService {
    /**
     * Created eagerly, so constructing the service already hands the connection to the migrator.
     */
    private val migrator = G5Migrator(connection, persistenceManager, converterStorage)

    /**
     * Returns the migrator's answer. In the tests, preparing v2 to v2 on an already migrated
     * database returns false.
     */
    override fun prepareMigration(
        oldModelInfo: MigrationModelInfo,
        oldDbmsSpecificPostprocessorProviderVersion: IDBMSSpecificConversionsProvider.Version,
        newModelInfo: MigrationModelInfo
    ): Boolean = wrap {
        migrator.prepare(
            oldModelInfo.model,
            oldModelInfo.mapping,
            oldDbmsSpecificPostprocessorProviderVersion,
            newModelInfo.model,
            newModelInfo.mapping
        )
    }

    /**
     * Returns the migrator's control results. In MigrationTest these are Orders with 2 rows and
     * Clients with 0.
     */
    override fun executeMigration(
        typesMapping: ITypesMapping,
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        dbTypeRegistry: IDbTypeRegistry
    ): List<ControlResult> = wrap { migrator.execute() }

    override fun switchToNewScheme() = wrap { migrator.switchToNew() }

    /**
     * close runs only after commit returns. A failed commit therefore leaves the connection open
     * for revertMigration to close.
     */
    override fun commitMigration() = wrap {
        migrator.commit()
        connection.close()
    }

    override fun revertMigration() = wrap {
        migrator.revert()
        connection.close()
    }

    /**
     * Walks e and its whole cause chain, so an SQLException at any depth makes this a database
     * error. e is passed to whichever exception is thrown.
     */
    private fun <R> wrap(step: () -> R): R = try {
        step()
    } catch (e: Exception) {
        throw if (generateSequence<Throwable>(e) { it.cause }.any { it is SQLException }) {
            MigrationDatabaseException(e)
        } else {
            MigrationInternalException(e)
        }
    }
}
