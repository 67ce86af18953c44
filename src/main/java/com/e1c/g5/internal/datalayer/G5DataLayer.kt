/*
 * Implements IG5DataLayer by wiring one connections manager, one converter storage and one extra
 * structural value factory provider into TreeSQL connections, serialization facades and migration
 * services. Derivative dependencies pair a view provider and a type mirror registry built from the
 * given types with a db type registry chosen by the type id mode. The top-level helpers build
 * these dependencies and the standalone types mapping, so code without a G5DataLayer instance can
 * get the same result. simpleMigrate builds a one-off migration service with name-based converters
 * and in-memory persistence. It drives that service through prepare, execute, switch and commit,
 * and reverts on any failure. createMappingFromSchema derives the storage mapping from table views
 * alone, naming tables, columns and indices after the views.
 */
package com.e1c.g5.internal.datalayer

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.migrator.IPersistenceManager
import com._1c.dmf.sql.SqlIdentifier
import com.e1c.g5.datalayer.IG5DataLayer
import com.e1c.g5.datalayer.IViewSerializationFacade
import com.e1c.g5.datalayer.MigrationModelInfo
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies
import com.e1c.g5.datalayer.mapping.FieldEssenceMapping
import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.ViewMappingProvider
import com.e1c.g5.datalayer.mapping.g5specific.G5NumberTypeIdDbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5StringTypeIdDbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5TypesMapping
import com.e1c.g5.datalayer.mapping.g5specific.ITypeNumberRegistry
import com.e1c.g5.datalayer.mapping.g5specific.PersistentTypeNumberRegistry
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.g5.EmptyStructuralTypeMirrorBlueprintProvider
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.g5.IStructuralTypeMirrorBlueprintProvider
import com.e1c.g5.datalayer.typemirrors.g5.LazyG5TypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.IStructuralValueFactoryProvider
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.impl.SimpleViewProvider
import com.e1c.g5.treesql.execution.IExternalConnection
import com.e1c.g5.treesql.execution.ITreeSqlConnection
import com.e1c.g5.treesql.execution.TreeSqlConnection
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache
import com.e1c.g5.treesql.internal.lang.types.SimpleTypeRegistry
import com.e1c.g5.treesql.lang.execution.Facade
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.NoAccessRestriction
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager
import com.e1c.g5rt.datalayer.migration.comparison.G5ConverterStorage
import com.e1c.g5rt.datalayer.migration.comparison.IG5ConverterStorage
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.struct.layout.EmptyStructureLayoutExProvider
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider
import com.e1c.g5rt.utils.common.LangAlias
import org.threeten.bp.DayOfWeek

/**
 * Each method that takes connection info asks databaseConnectionsManager for a new JDBC
 * connection. converterStorage is used only by createMigrationService, because simpleMigrate
 * builds its own storage. additionalStructuralValueFactoryProvider is used only by serialization
 * facades.
 */
internal class G5DataLayer(
    private val databaseConnectionsManager: IDatabaseConnectionsManager,
    private val converterStorage: IG5ConverterStorage,
    private val additionalStructuralValueFactoryProvider: IStructuralValueFactoryProvider<IG5Type>,
) : IG5DataLayer {

    /**
     * Delegates to the top-level getTypesMappingImpl so that standalone paths pick exactly the
     * same mapping.
     */
    override fun getTypesMapping(useNumberTypeId: Boolean) = getTypesMappingImpl(useNumberTypeId)

    /**
     * Forwards every argument to doCreateDerivativeDependencies. typeNumbers and
     * transientTypeNumberRegistry only take effect when useNumberTypeId is true.
     */
    override fun createDerivativeDependencies(
        schema: Collection<INamedView>,
        mapping: Map<LongName, ViewMapping>,
        types: Set<IG5Type>,
        typeNumbers: List<IG5Type>,
        transientTypeNumberRegistry: ITypeNumberRegistry?,
        blueprintProvider: IStructuralTypeMirrorBlueprintProvider,
        virtualViewProcessingProvider: IVirtualViewProcessingProvider,
        useNumberTypeId: Boolean,
    ) = doCreateDerivativeDependencies(
        schema, mapping, types, typeNumbers, transientTypeNumberRegistry, blueprintProvider, virtualViewProcessingProvider, useNumberTypeId
    )

    /**
     * The JDBC connection is opened here and handed to TreeSqlConnection with every other argument
     * unchanged. DatabaseTest checks that closing the TreeSqlConnection also closes this JDBC
     * connection.
     */
    override fun createConnection(
        connectionInfo: IDatabaseConnectionInfo,
        accessControl: IAccessControl,
        derivativeDependencies: TreeSqlConnectionDerivativeDependencies,
        externalConnections: List<IExternalConnection>,
        cache: ITreeSqlCache,
        layoutProvider: IStructureLayoutExProvider,
        supportEngineerMode: Boolean,
        beginOfWeek: DayOfWeek,
    ): ITreeSqlConnection = TreeSqlConnection(
        databaseConnectionsManager.getConnection(connectionInfo), accessControl, derivativeDependencies, externalConnections,
        cache, layoutProvider, supportEngineerMode, beginOfWeek
    )

    /**
     * Short form with fixed defaults: no access restriction, no external connections, an empty
     * layout provider, engineer mode off, and weeks starting on Monday.
     */
    override fun createConnection(
        connectionInfo: IDatabaseConnectionInfo,
        derivativeDependencies: TreeSqlConnectionDerivativeDependencies,
        cache: ITreeSqlCache
    ) = createConnection(
        connectionInfo, NoAccessRestriction, derivativeDependencies, emptyList(), cache, EmptyStructureLayoutExProvider, false, DayOfWeek.MONDAY
    )

    override fun createSerializationFacade(
        schema: Collection<INamedView>,
        types: Set<IG5Type>,
        blueprintProvider: IStructuralTypeMirrorBlueprintProvider
    ): IViewSerializationFacade {
        // A single registry backs both the facade and its value converter, so both resolve types
        // through the same mirrors built from this blueprint provider and type set.
        val registry = G5TypeMirrorRegistry(blueprintProvider, types)
        return ViewSerializationFacade(registry, SimpleViewProvider(schema), BaseValueConverter(registry, additionalStructuralValueFactoryProvider))
    }

    /**
     * The returned service owns the connection opened here. That connection stays open until
     * commitMigration or revertMigration is called on the service.
     */
    override fun createMigrationService(connectionInfo: IDatabaseConnectionInfo, migratorPersistenceManager: IPersistenceManager) =
        MigrationService(databaseConnectionsManager.getConnection(connectionInfo), migratorPersistenceManager, converterStorage)

    /**
     * Same as passing an empty namesMap. Through the next overload, the old schema's conversions
     * version becomes the last declared Version entry.
     */
    override fun simpleMigrate(connectionInfo: IDatabaseConnectionInfo, fromSchema: Collection<ITableView>, toSchema: Collection<ITableView>) =
        simpleMigrate(connectionInfo, fromSchema, toSchema, emptyMap())

    /**
     * Keeps the caller's conversions version for the old schema but passes an empty name map.
     */
    override fun simpleMigrate(
        connectionInfo: IDatabaseConnectionInfo,
        fromSchema: Collection<ITableView>,
        toSchema: Collection<ITableView>,
        fromDbmsSpecificConversionsProviderVersion: IDBMSSpecificConversionsProvider.Version
    ) = simpleMigrate(connectionInfo, fromSchema, toSchema, emptyMap(), fromDbmsSpecificConversionsProviderVersion)

    /**
     * Defaults the old schema's conversions version to the last constant declared in Version, so
     * reordering that enum changes this default.
     */
    override fun simpleMigrate(
        connectionInfo: IDatabaseConnectionInfo,
        fromSchema: Collection<ITableView>,
        toSchema: Collection<ITableView>,
        namesMap: Map<String, String>
    ) = simpleMigrate(connectionInfo, fromSchema, toSchema, namesMap, IDBMSSpecificConversionsProvider.Version.entries.last())

    /** Migrates by names through [namesMap]; on a failure it reverts, then rethrows. */
    override fun simpleMigrate(
        connectionInfo: IDatabaseConnectionInfo,
        fromSchema: Collection<ITableView>,
        toSchema: Collection<ITableView>,
        namesMap: Map<String, String>,
        fromDbmsSpecificConversionsProviderVersion: IDBMSSpecificConversionsProvider.Version
    ) {
        // Name-based converters replace the instance's converterStorage for this call only. In the
        // tests, the map Orders2→Orders and Orders2.Sum→Total carries the old Total column into
        // Sum of the renamed table.
        val storage = G5ConverterStorage(setOf(ByNameViewConverter(namesMap)), setOf(ByNameFieldConverter(namesMap)))
        // The type mirror and db type registries come from toSchema alone.
        val dependencies = StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(toSchema)
        // A fresh connection and persistence manager belong to this call; the commit or revert
        // step closes the connection.
        val service = MigrationService(databaseConnectionsManager.getConnection(connectionInfo), InMemoryPersistenceManager(), storage)
        try {
            // Both modelInfo calls run createMappingFromSchema inside the try. A mapping error,
            // such as a field whose domain yields several essences, therefore also leads to
            // revertMigration.
            service.prepareMigration(modelInfo(fromSchema), fromDbmsSpecificConversionsProviderVersion, modelInfo(toSchema))
            // Always uses the numeric type id mapping, whatever the caller passes to
            // getTypesMapping elsewhere.
            service.executeMigration(standaloneStorageTypesMapping, dependencies.typeMirrorRegistry, dependencies.dbTypeRegistry)
            // The steps must stay in this order: switching to the new scheme comes before the
            // commit.
            service.switchToNewScheme()
            service.commitMigration()
        } catch (e: Exception) {
            // Runs for any Exception from any step. If revertMigration itself throws, that
            // exception propagates and e is lost.
            service.revertMigration()
            throw e
        }
    }

    /**
     * Source and target schemas get their model and mapping built the same way.
     */
    private fun modelInfo(schema: Collection<ITableView>) =
        MigrationModelInfo.Builder.builder(ConfigurationMigrationModel(schema)).mapping(schema.createMappingFromSchema()).build()

    /**
     * The string is wrapped unchanged. The tests show that "Orders" is found while "orders" is
     * not.
     */
    override fun tableExists(connectionInfo: IDatabaseConnectionInfo, tableName: String) = tableExists(connectionInfo, SqlIdentifier(tableName))

    /** Looks the exact, case-kept name up in the connection's current schema. */
    override fun tableExists(connectionInfo: IDatabaseConnectionInfo, tableName: SqlIdentifier) =
        databaseConnectionsManager.getConnection(connectionInfo).use { connection ->
            connection.metaData.getTables(null, connection.schema, tableName.name, arrayOf("TABLE")).use { tables ->
                generateSequence { if (tables.next()) tables.getString("TABLE_NAME") else null }.any { it == tableName.name }
            }
        }

    /**
     * Reads only the JDBC URL, so no connection is opened. An unknown URL scheme throws
     * IllegalArgumentException, as DatabaseTest shows.
     */
    override fun getDatabaseType(connectionInfo: IDatabaseConnectionInfo) = DatabaseType.fromJdbcUrl(connectionInfo.jdbcUrl)
}

/**
 * Standalone storage always uses numeric type ids, so this is the NUMBER_TYPE_ID mapping.
 */
internal val standaloneStorageTypesMapping: G5TypesMapping
    get() = getTypesMappingImpl(true)

/**
 * true selects NUMBER_TYPE_ID and false selects STRING_TYPE_ID; no other state is read.
 */
internal fun getTypesMappingImpl(useNumberTypeId: Boolean): G5TypesMapping {
    return if (useNumberTypeId) G5TypesMapping.NUMBER_TYPE_ID else G5TypesMapping.STRING_TYPE_ID
}

/**
 * Builds a new view provider and a new type mirror registry on each call. The db type registry and
 * the returned dependencies share that one mirror registry.
 */
internal fun doCreateDerivativeDependencies(
    schema: Collection<INamedView>,
    mapping: Map<LongName, ViewMapping>,
    types: Set<IG5Type>,
    typeNumbers: List<IG5Type?>,
    transientTypeNumberRegistry: ITypeNumberRegistry?,
    blueprintProvider: IStructuralTypeMirrorBlueprintProvider,
    virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    useNumberTypeId: Boolean,
): TreeSqlConnectionDerivativeDependencies {
    val viewProvider = SimpleViewProvider(schema)
    // Mirrors exist only for the types in `types`. Every non-null typeNumbers entry is looked up
    // in this registry, so it should be one of those types.
    val typeMirrorsRegistry = G5TypeMirrorRegistry(blueprintProvider, types)
    val typesMapping = getTypesMappingImpl(useNumberTypeId)
    // Entry i of typeNumbers becomes the mirror for type number i; null entries stay null so later
    // numbers keep their positions.
    val dbTypeRegistry = if (useNumberTypeId) {
        // For example, typeNumbers [Number, null, String] gives persistent entries
        // [mirror(Number), null, mirror(String)], which MappingTest checks for equality.
        G5NumberTypeIdDbTypeRegistry(
            PersistentTypeNumberRegistry(typeNumbers.map { it?.let(typeMirrorsRegistry::getTypeMirror) }),
            transientTypeNumberRegistry
        )
    } else {
        // String type ids need neither typeNumbers nor the transient registry; both are ignored in
        // this branch.
        G5StringTypeIdDbTypeRegistry(typesMapping, typeMirrorsRegistry)
    }
    // Wraps the caller's mapping as given; it is not checked against the schema.
    val viewMappingProvider = ViewMappingProvider(mapping)
    // useNumberTypeId is passed on with the db type registry it selected, so the two always match.
    return TreeSqlConnectionDerivativeDependencies(
        viewProvider,
        virtualViewProcessingProvider,
        viewMappingProvider,
        typeMirrorsRegistry,
        dbTypeRegistry,
        useNumberTypeId,
    )
}

/**
 * A public extension, used by simpleMigrate and the tests, that derives a storage mapping from the
 * table views without a caller-given type set.
 */
fun Collection<ITableView>.createMappingFromSchema(): Map<LongName, ViewMapping> {
    // The types come from the views themselves, not from a separate list.
    val types = Facade.typesFromViewsG5(this)
    val typeRegistry = SimpleTypeRegistry(types)
    // Mirrors are built lazily from the schema's own types, with no structural blueprints.
    val typeMirrorsRegistry = LazyG5TypeMirrorRegistry(EmptyStructuralTypeMirrorBlueprintProvider, typeRegistry)
    // Keyed by view name; if two views share a name, the last one wins. The table name is the
    // view's English plain name.
    return associate { view ->
        view.name to ViewMapping(
            view.getName(LangAlias.English).namePlain,
            view.fields.filterIsInstance<ITableField>().associate { field ->
                val fieldDomain = TypeDomainUtils.translateTypeDomain(typeMirrorsRegistry, field.typeDomain)
                // Only ITableField fields are mapped, each to one column named after the field;
                // single().single() throws unless the domain yields exactly one group with one
                // essence.
                field.name to FieldMapping(
                    listOf(listOf(FieldEssenceMapping(
                        standaloneStorageTypesMapping.getEssences(fieldDomain).single().single(),
                        field.name.namePlain
                    )))
                )
            },
            view.indices.associate {
                // Key is the index's field names in index order; indices over the same field list
                // collapse to the last one.
                it.fields.map { field -> field.name } to it.name.namePlain
            }
        )
    }
}
