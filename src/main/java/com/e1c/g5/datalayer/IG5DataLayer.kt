package com.e1c.g5.datalayer

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.migrator.IPersistenceManager
import com._1c.dmf.sql.SqlIdentifier
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.g5specific.G5TypesMapping
import com.e1c.g5.datalayer.mapping.g5specific.ITypeNumberRegistry
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.g5.IStructuralTypeMirrorBlueprintProvider
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.execution.IExternalConnection
import com.e1c.g5.treesql.execution.ITreeSqlConnection
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider
import org.threeten.bp.DayOfWeek

/**
 * Connections come in two stages. createDerivativeDependencies computes the result shared between
 * connections once, and each createConnection call reuses it.
 */
interface IG5DataLayer {

    /**
     * Возвращает маппинг из G5-видов на DbView, используемые при создании "слепка" базы для целей миграции хранения данных.
     *
     * См. [G5TypesMapping].
     *
     * @param useNumberTypeId Использовать ли номера типов "из БД"
     */
    fun getTypesMapping(
        useNumberTypeId: Boolean,
    ): G5TypesMapping

    /**
     * Создаёт зависимости заданной схемы. Если не задан дополнительный реестр, то будет использовано стандартное
     * отображение для номеров типов, хранимых в БД.
     *
     * @param schema -- схема
     * @param mapping -- сконструированный ранее табличный маппинг схемы
     * @param types -- набор пользовательских типов
     */
    fun createDerivativeDependencies(
        schema: Collection<INamedView>,
        mapping: Map<LongName, ViewMapping>,
        types: Set<IG5Type>,
        typeNumbers: List<IG5Type>,
        transientTypeNumberRegistry: ITypeNumberRegistry?,
        blueprintProvider: IStructuralTypeMirrorBlueprintProvider,
        virtualViewProcessingProvider: IVirtualViewProcessingProvider,
        useNumberTypeId: Boolean,
    ): TreeSqlConnectionDerivativeDependencies

    /**
     * Фабрика открытия подключения. Предполагается только [createDerivativeDependencies]
     * метод вычисления производных зависимостей, разделяемых между подключениями.
     *
     * @param connectionInfo  параметры подключения
     * @param accessControl   контроль доступа
     * @param derivativeDependencies производные зависимости
     * @param externalConnections внешние подключения
     * @param cache       коннекшен-зависимый кеш для поддержки [ISupportCache] в текущем соединении
     */
    fun createConnection(
        connectionInfo: IDatabaseConnectionInfo,
        accessControl: IAccessControl,
        derivativeDependencies: TreeSqlConnectionDerivativeDependencies,
        externalConnections: List<IExternalConnection>,
        cache: ITreeSqlCache,
        layoutProvider: IStructureLayoutExProvider,
        supportEngineerMode: Boolean,
        beginOfWeek: DayOfWeek,
    ): ITreeSqlConnection

    /**
     * Упрощённый вариант [createConnection] без параметров [beginOfWeek], [supportEngineerMode] и
     * [externalConnections].
     *
     * @param connectionInfo  параметры подключения
     * @param derivativeDependencies производные зависимости
     * @param cache       коннекшен-зависимый кеш для поддержки [ISupportCache] в текущем соединении
     */
    fun createConnection(
        connectionInfo: IDatabaseConnectionInfo,
        derivativeDependencies: TreeSqlConnectionDerivativeDependencies,
        cache: ITreeSqlCache
    ): ITreeSqlConnection

    /**
     * Builds the facade from the schema, the user types and the blueprint provider. Serializers
     * and registries made by the facade work over that set of views and types.
     */
    fun createSerializationFacade(
        schema: Collection<INamedView>,
        types: Set<IG5Type>,
        blueprintProvider: IStructuralTypeMirrorBlueprintProvider
    ): IViewSerializationFacade

    /**
     * Each service is bound to one connection and one migrator persistence manager. It runs the
     * prepare, execute, switch and commit (or revert) sequence declared in IMigrationService.
     */
    fun createMigrationService(
        connectionInfo: IDatabaseConnectionInfo,
        migratorPersistenceManager: IPersistenceManager
    ): IMigrationService

    /**
     * Allows to perform simple migration without use of migration service.
     */

    fun simpleMigrate(
        connectionInfo: IDatabaseConnectionInfo,
        fromSchema: Collection<ITableView>,
        toSchema: Collection<ITableView>
    )

    /**
     * Allows to perform simple migration without use of migration service.
     */
    fun simpleMigrate(
        connectionInfo: IDatabaseConnectionInfo,
        fromSchema: Collection<ITableView>,
        toSchema: Collection<ITableView>,
        fromDbmsSpecificConversionsProviderVersion: IDBMSSpecificConversionsProvider.Version
    )

    /**
     * Same as the plain overload, plus a String-to-String namesMap.
     */
    fun simpleMigrate(
        connectionInfo: IDatabaseConnectionInfo,
        fromSchema: Collection<ITableView>,
        toSchema: Collection<ITableView>,
        namesMap: Map<String, String>
    )

    /**
     * Combines the namesMap overload with an explicit conversions-provider version for the source
     * schema.
     */
    fun simpleMigrate(
        connectionInfo: IDatabaseConnectionInfo,
        fromSchema: Collection<ITableView>,
        toSchema: Collection<ITableView>,
        namesMap: Map<String, String>,
        fromDbmsSpecificConversionsProviderVersion: IDBMSSpecificConversionsProvider.Version
    )

    /**
     * Takes the table name as a plain String. The overload below takes an SqlIdentifier instead.
     */
    fun tableExists(
        connectionInfo: IDatabaseConnectionInfo,
        tableName: String
    ): Boolean

    fun tableExists(
        connectionInfo: IDatabaseConnectionInfo,
        tableName: SqlIdentifier
    ): Boolean

    /**
     * Resolves the DBMS type from the connection parameters alone.
     */
    fun getDatabaseType(
        connectionInfo: IDatabaseConnectionInfo
    ): DatabaseType
}
