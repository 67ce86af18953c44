// Stand-in for the outside migration engine (not rebuilt): a small migrator on JDBC that
// copies each new table from one row source, through the storage's converters.
package com.e1c.g5rt.datalayer.migration

import com._1c.dmf.migrator.ControlResult
import com._1c.dmf.migrator.IPersistenceManager
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.DefaultFieldValue
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.dsl.ConstantExpression
import com.e1c.g5.treesql.dsl.Expressions
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider
import com.e1c.g5rt.datalayer.migration.comparison.IG5ConverterStorage
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.ColumnReference
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IFromListItemParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.ParametersHolders
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.ViewRowSource
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewsModelParametersHolder
import java.sql.Connection

/**
 * New tables are made beside the old ones under [NEW], the old ones are put aside under [OLD] at
 * the switch. Each step runs in one transaction, so a failed step leaves the database as it was.
 */
class G5Migrator(
    private val connection: Connection,
    private val persistenceManager: IPersistenceManager,
    private val converterStorage: IG5ConverterStorage,
) {
    private enum class Stage { NONE, PREPARED, EXECUTED, SWITCHED, COMMITTED }

    /** A new table and the INSERT that fills it, when it has a row source. */
    private class NewTable(val mapping: ViewMapping, val create: String, val insert: String?, val parameters: List<Any?>)

    private var stage = Stage.NONE
    private var oldTables = emptyList<String>()
    private var newTables = emptyList<NewTable>()

    /** Plans each new table and creates it beside the old ones; true when the models differ. */
    fun prepare(
        oldModel: ConfigurationMigrationModel,
        oldMapping: Map<LongName, ViewMapping>,
        oldVersion: IDBMSSpecificConversionsProvider.Version,
        newModel: ConfigurationMigrationModel,
        newMapping: Map<LongName, ViewMapping>,
    ) = step(setOf(Stage.NONE), Stage.PREPARED) {
        oldTables = oldMapping.values.map { it.tableName }
        newTables = newModel.views.map { plan(it, newMapping.getValue(it.name), oldModel, oldMapping, newModel) }
        newTables.forEach { update(it.create) }
        persistenceManager.saveMigration("$oldVersion $oldTables ${newTables.map { it.mapping.tableName }}".toByteArray())
        oldMapping != newMapping || oldModel.views.toSet() != newModel.views.toSet()
    }

    fun execute(): List<ControlResult> = step(setOf(Stage.PREPARED), Stage.EXECUTED) {
        newTables.map { table ->
            val rows = table.insert?.let { sql ->
                connection.prepareStatement(sql).use { statement ->
                    table.parameters.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
                    statement.executeUpdate()
                }
            } ?: 0
            ControlResult(table.mapping.tableName, rows)
        }
    }

    fun switchToNew() = step(setOf(Stage.EXECUTED), Stage.SWITCHED) {
        oldTables.forEach { update("ALTER TABLE ${quote(it)} RENAME TO ${quote(it + OLD)}") }
        newTables.forEach { update("ALTER TABLE ${quote(it.mapping.tableName + NEW)} RENAME TO ${quote(it.mapping.tableName)}") }
    }

    /** Drops the old tables, indexes the new ones and deletes the saved state. */
    fun commit() = step(setOf(Stage.SWITCHED), Stage.COMMITTED) {
        oldTables.forEach { update("DROP TABLE ${quote(it + OLD)}") }
        for (table in newTables) {
            table.mapping.indices.forEach { (fields, name) ->
                val columns = fields.flatMap { table.mapping.fields.getValue(it).essences.flatten() }
                update("CREATE INDEX ${quote(name)} ON ${quote(table.mapping.tableName)} (${columns.joinToString { quote(it.columnName) }})")
            }
        }
        persistenceManager.deleteMigration()
    }

    /** Brings back the old schema at any stage before the commit and deletes the saved state. */
    fun revert() = step(Stage.values().toSet() - Stage.COMMITTED, Stage.NONE) {
        if (stage == Stage.SWITCHED) {
            newTables.forEach { update("DROP TABLE IF EXISTS ${quote(it.mapping.tableName)}") }
            oldTables.forEach { update("ALTER TABLE IF EXISTS ${quote(it + OLD)} RENAME TO ${quote(it)}") }
        } else {
            newTables.forEach { update("DROP TABLE IF EXISTS ${quote(it.mapping.tableName + NEW)}") }
        }
        newTables = emptyList()
        persistenceManager.deleteMigration()
    }

    private fun plan(
        view: ITableView,
        mapping: ViewMapping,
        oldModel: ConfigurationMigrationModel,
        oldMapping: Map<LongName, ViewMapping>,
        newModel: ConfigurationMigrationModel,
    ): NewTable {
        val fields = view.fields.filterIsInstance<ITableField>()
        val column = { field: ITableField -> mapping.fields.getValue(field.name).essences.flatten().single() }
        val create = "CREATE TABLE ${quote(mapping.tableName + NEW)} " +
            "(${fields.joinToString { "${quote(column(it).columnName)} ${column(it).essence}" }})"
        val viewHolder = NewViewHolder(view, oldModel)
        val converter = converterStorage.getEntityConverters()
            .firstOrNull { it.getConvertCondition().test(viewHolder, newModel, Context(null)) }
        val rowSource = if (converter != null) {
            converter.createRowSources(Context(null), viewHolder).firstOrNull()
        } else {
            oldModel.findView(view.name)?.let(ParametersHolders::fromView)
        } ?: return NewTable(mapping, create, null, emptyList())

        val context = Context(rowSource)
        val parameters = ArrayList<Any?>()
        val selected = fields.map { field ->
            val holder = NewFieldHolder(field, viewHolder)
            val argument = rowSource.findField(field.name)?.expression
            val expression = converterStorage.getAttributeConverters()
                .filter { it.getConvertCondition().test(holder, newModel, context) }
                .maxByOrNull { it.getPriority() }
                ?.getConvertExpression(context, argument, holder)
                ?: argument
                ?: Expressions.constant((field.defaultValue as? DefaultFieldValue.Value)?.compute())
            toSql(expression, column(field).essence, oldMapping, parameters)
        }
        val source = oldMapping.getValue((rowSource as ViewRowSource).view.name).tableName
        val insert = "INSERT INTO ${quote(mapping.tableName + NEW)} " +
            "(${fields.joinToString { quote(column(it).columnName) }}) " +
            "SELECT ${selected.joinToString()} FROM ${quote(source)}"
        return NewTable(mapping, create, insert, parameters)
    }

    private fun toSql(expression: IExpression, sqlType: String, oldMapping: Map<LongName, ViewMapping>, parameters: MutableList<Any?>) =
        when (expression) {
            is ConstantExpression -> "CAST(? AS $sqlType)".also { parameters += expression.value }
            is ColumnReference ->
                quote(oldMapping.getValue(expression.view).fields.getValue(expression.field).essences.flatten().single().columnName)
            else -> throw IllegalArgumentException("Unsupported expression $expression")
        }

    private fun <R> step(from: Set<Stage>, to: Stage, block: () -> R): R {
        check(stage in from) { "Migration step out of order: $to after $stage" }
        connection.autoCommit = false
        try {
            return block().also {
                connection.commit()
                stage = to
            }
        } catch (e: Exception) {
            connection.rollback()
            throw e
        } finally {
            connection.autoCommit = true
        }
    }

    private fun update(sql: String) {
        connection.createStatement().use { it.executeUpdate(sql) }
    }

    private fun quote(name: String) = "\"" + name.replace("\"", "\"\"") + "\""

    private class Context(private val source: IFromListItemParametersHolder?) : IFieldComparisonContext {
        override val rowSource: Any
            get() = checkNotNull(source) { "No row source" }
    }

    private class NewModelHolder(private val oldModel: ConfigurationMigrationModel) : INewViewsModelParametersHolder {
        override fun getOwner(context: IViewComparisonContext) = null

        override fun getOldModel(context: IViewComparisonContext) = oldModel
    }

    private class NewViewHolder(view: ITableView, oldModel: ConfigurationMigrationModel) : INewViewParametersHolder {
        private val owner = NewModelHolder(oldModel)
        override val name = view.name

        override fun getOwner(context: IViewComparisonContext) = owner
    }

    private class NewFieldHolder(override val field: IField, private val owner: NewViewHolder) : INewFieldParametersHolder {
        override val name = field.name

        override fun getOwner(context: IViewComparisonContext) = owner
    }

    private companion object {
        const val NEW = "__new"
        const val OLD = "__old"
    }
}
