package com.e1c.g5.datalayer

import com._1c.dmf.migrator.ControlResult
import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.types.IG5Type

/**
 * Expected order is prepareMigration, then executeMigration, then switchToNewScheme, then
 * commitMigration. revertMigration may replace any step after preparation.
 */
interface IMigrationService {
    /**
     * Prepare migration without switching to new migration scheme.
     */
    fun prepareMigration(
        oldModelInfo: MigrationModelInfo,
        oldDbmsSpecificPostprocessorProviderVersion: IDBMSSpecificConversionsProvider.Version,
        newModelInfo: MigrationModelInfo
    ): Boolean

    /**
     * Execute migration after preparation.
     *
     * @return control results
     */
    fun executeMigration(
        typesMapping: ITypesMapping,
        typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
        dbTypeRegistry: IDbTypeRegistry
    ): List<ControlResult>

    /**
     * prepareMigration does not switch schemes, so this separate step must run after
     * executeMigration and before commitMigration.
     */
    fun switchToNewScheme()

    /**
     * Commit migration and cleanup. Expects that [prepareMigration] and
     * [executeMigration] and [switchToNewScheme] calls are done before.
     */
    fun commitMigration()

    /**
     * Revert migration and cleanup. Can be called on any stage of migration.
     */
    fun revertMigration()
}
