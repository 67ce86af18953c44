/*
 * Drives migrations on the test database from v1 to v2. v1 has Orders and Goods; in v2, Orders
 * gains Note with default none, Goods is gone and Clients is new. The tests cover the full
 * prepare-execute-switch-commit path, converters that choose a row source and a field expression,
 * revert after each step, exception wrapping, and simpleMigrate's renames and failure handling.
 * Each test first resets the public schema, so no test depends on tables left by another.
 */
package com.e1c.g5.datalayer

import com._1c.dmf.comparator.converters.ConverterPriority
import com._1c.dmf.comparator.predicates.IPredicate
import com._1c.dmf.migrator.ControlResult
import com.e1c.g5.datalayer.mapping.g5specific.G5TypesMapping
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.internal.datalayer.InMemoryPersistenceManager
import com.e1c.g5.internal.datalayer.createMappingFromSchema
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.dsl.Expressions
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider.Version
import com.e1c.g5rt.datalayer.migration.comparison.G5ConverterStorage
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter
import com.e1c.g5rt.datalayer.migration.comparison.converters.IViewConverter
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IFromListItemParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.ParametersHolders
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder
import com.e1c.g5rt.types.G5PrimitiveType.Number
import com.e1c.g5rt.types.G5PrimitiveType.String
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigDecimal

class MigrationTest {
    private val layer = G5DataLayerFactory.create(connectionsManager)
    private val v1 = listOf(view("Orders", field("Customer", String), field("Total", Number)), view("Goods", field("Title", String)))
    private val v2 = listOf(
        view("Orders", field("Customer", String), field("Total", Number), field("Note", String, default = "none")),
        view("Clients", field("Name", String)),
    )
    /**
     * The rows of oldDb's Orders in the form query returns them, with numeric values as
     * BigDecimal.
     */
    private val orders = listOf(listOf("Ann", BigDecimal(1)), listOf("Bob", BigDecimal(2)))
    private val oldDb = arrayOf(
        "CREATE TABLE \"Orders\" (\"Customer\" varchar, \"Total\" numeric)",
        "INSERT INTO \"Orders\" VALUES ('Ann', 1), ('Bob', 2)",
        "CREATE TABLE \"Goods\" (\"Title\" varchar)",
    )

    /**
     * Builds model info the same way G5DataLayer's private modelInfo does.
     */
    private fun info(schema: List<ITableView>) =
        MigrationModelInfo.Builder.builder(ConfigurationMigrationModel(schema)).mapping(schema.createMappingFromSchema()).build()

    /**
     * Always builds the registries from v2 with numeric type ids, whatever schemas were prepared.
     */
    private fun IMigrationService.execute() = StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(v2)
        .let { executeMigration(G5TypesMapping.NUMBER_TYPE_ID, it.typeMirrorRegistry, it.dbTypeRegistry) }

    /** Applies to the field Name unless its priority is ABSOLUTE. */
    private fun fieldConverter(priority: ConverterPriority, expression: (IFieldComparisonContext) -> IExpression) =
        object : IFieldConverter {
            // Since ABSOLUTE never applies, the three converters given to a storage compete only
            // between LOW and HIGH.
            override fun getConvertCondition() = IPredicate<INewFieldParametersHolder, ConfigurationMigrationModel, IFieldComparisonContext> { field, _, _ ->
                priority != ConverterPriority.ABSOLUTE && field.name == shortName("Name")
            }

            override fun getPriority() = priority

            override fun getConvertExpression(context: IFieldComparisonContext, argument: IExpression?, newField: INewFieldParametersHolder) =
                expression(context)
        }

    @Test
    fun `prepare, execute, switch and commit copy the old rows into the new tables`() {
        resetDb(*oldDb)
        val saved = InMemoryPersistenceManager()
        val service = layer.createMigrationService(testDb, saved)
        // prepare returns true when there is work to do, and the persistence manager then holds
        // the migration.
        assertTrue(service.prepareMigration(info(v1), Version.V1, info(v2)))
        assertTrue(saved.migrationExists())
        // Orders copies its 2 rows and the new Clients gets 0. Goods, which is absent from v2,
        // yields no result.
        assertEquals(listOf(ControlResult("Orders", 2), ControlResult("Clients", 0)), service.execute())
        service.switchToNewScheme()
        service.commitMigration()
        assertEquals(listOf("Clients", "Orders"), tables())
        // Each copied row gains Note's default value none.
        assertEquals(orders.map { it + "none" }, query("SELECT * FROM \"Orders\" ORDER BY 1"))
        // The commit removes the saved migration.
        assertFalse(saved.migrationExists())
        layer.createMigrationService(testDb, saved).run {
            // Preparing v2 to v2 on the migrated database finds nothing to do. revertMigration
            // then closes the connection.
            assertFalse(prepareMigration(info(v2), Version.V1, info(v2)))
            revertMigration()
        }
    }

    @Test
    fun `the storage's converters decide the row source and the highest priority field expression that applies`() {
        resetDb(*oldDb)
        // Clients takes its rows from the old Orders view, so it receives one row per order.
        val fromOrders = object : IViewConverter {
            override fun getConvertCondition() =
                IPredicate<INewViewParametersHolder, ConfigurationMigrationModel, IViewComparisonContext> { view, _, _ -> view.name == longName("Clients") }

            override fun createRowSources(context: IViewComparisonContext, newView: INewViewParametersHolder) = listOf(ParametersHolders.fromView(v1[0]))
        }
        // Both LOW and HIGH apply to Name, and HIGH wins, so Name gets each order's Customer
        // instead of the constant low.
        val storage = G5ConverterStorage(setOf(fromOrders), setOf(
            fieldConverter(ConverterPriority.LOW) { Expressions.constant("low") },
            fieldConverter(ConverterPriority.HIGH) { (it.rowSource as IFromListItemParametersHolder).findField(shortName("Customer"))!!.expression },
            fieldConverter(ConverterPriority.ABSOLUTE) { Expressions.constant("never") },
        ))
        G5DataLayerFactory.create(connectionsManager, storage).createMigrationService(testDb, InMemoryPersistenceManager()).run {
            prepareMigration(info(v1), Version.V1, info(v2))
            // This time Clients receives both rows from Orders.
            assertEquals(listOf(ControlResult("Orders", 2), ControlResult("Clients", 2)), execute())
            switchToNewScheme()
            commitMigration()
        }
        assertEquals(listOf(listOf("Ann"), listOf("Bob")), query("SELECT * FROM \"Clients\" ORDER BY 1"))
    }

    @Test
    fun `revert after prepare, execute or switch brings the old tables back`() {
        // steps 0, 1 and 2 revert after prepare, after execute and after switch respectively.
        for (steps in 0..2) {
            resetDb(*oldDb)
            val saved = InMemoryPersistenceManager()
            layer.createMigrationService(testDb, saved).run {
                prepareMigration(info(v1), Version.V1, info(v2))
                if (steps > 0) execute()
                if (steps > 1) switchToNewScheme()
                revertMigration()
            }
            // In every case the old tables and rows come back and the saved migration is cleared.
            assertEquals(listOf("Goods", "Orders"), tables())
            assertEquals(orders, query("SELECT * FROM \"Orders\" ORDER BY 1"))
            assertFalse(saved.migrationExists())
        }
    }

    @Test
    fun `a step out of order and an SQL failure are wrapped`() {
        resetDb()
        layer.createMigrationService(testDb, InMemoryPersistenceManager()).run {
            // execute before prepare fails with no SQLException in the cause chain, so wrap
            // reports an internal error.
            assertThrows<MigrationInternalException> { execute() }
            prepareMigration(info(v1), Version.V1, info(v2))
            // resetDb ran no statements, so the old tables are missing and execute fails in the
            // database.
            assertThrows<MigrationDatabaseException> { execute() }
            revertMigration()
        }
    }

    @Test
    fun `simpleMigrate creates a schema, then renames through namesMap, fills new fields and drops views`() {
        resetDb()
        // From an empty schema, simpleMigrate creates every v1 table.
        layer.simpleMigrate(testDb, emptyList(), v1)
        assertEquals(listOf("Goods", "Orders"), tables())
        resetDb(*oldDb)
        val renamed = listOf(view("Orders2", field("Customer", String), field("Sum", Number), field("Note", String, default = "none"), field("Extra", Number)))
        // Orders2 takes Orders' rows with Total copied into Sum, Customer keeps its name, and
        // Goods is dropped.
        layer.simpleMigrate(testDb, v1, renamed, mapOf("Orders2" to "Orders", "Orders2.Sum" to "Total"))
        assertEquals(listOf("Orders2"), tables())
        // Of the new fields, Note gets its default value and Extra gets null.
        assertEquals(orders.map { it + "none" + null }, query("SELECT * FROM \"Orders2\" ORDER BY 1"))
        // Drops Note and Extra using version V1 and no name map.
        layer.simpleMigrate(testDb, renamed, listOf(view("Orders2", field("Customer", String), field("Sum", Number))), Version.V1)
        assertEquals(orders, query("SELECT * FROM \"Orders2\" ORDER BY 1"))
    }

    @Test
    fun `a failing simpleMigrate reverts, then throws`() {
        resetDb(*oldDb)
        val missing = view("Missing", field("Title", String))
        // Missing is in both schemas but has no table, so the migration fails in the database.
        // simpleMigrate reverts and then rethrows the wrapped exception.
        assertThrows<MigrationDatabaseException> { layer.simpleMigrate(testDb, v1 + missing, v1 + missing, emptyMap(), Version.V2) }
        assertEquals(listOf("Goods", "Orders"), tables())
        assertEquals(orders, query("SELECT * FROM \"Orders\" ORDER BY 1"))
    }
}
