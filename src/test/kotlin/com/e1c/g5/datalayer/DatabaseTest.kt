/*
 * Tests the data layer's connection and metadata calls against the shared test database from
 * Fixtures. One test checks that both createConnection forms open a live JDBC connection and keep
 * their arguments, with the short form using fixed defaults. Another checks that tableExists
 * matches names exactly, case included. The last checks that getDatabaseType reads the type from
 * the URL without connecting.
 */
package com.e1c.g5.datalayer

import com._1c.dmf.common.DatabaseType
import com._1c.dmf.sql.SqlIdentifier
import com.e1c.g5.treesql.execution.IExternalConnection
import com.e1c.g5.treesql.execution.TreeSqlConnection
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5.treesql.lang.execution.NoAccessRestriction
import com.e1c.g5rt.datalayer.database.DatabaseConnectionInfo
import com.e1c.g5rt.types.G5PrimitiveType.Number
import com.e1c.g5rt.types.struct.layout.EmptyStructureLayoutExProvider
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.threeten.bp.DayOfWeek

class DatabaseTest {
    private val layer = G5DataLayerFactory.create(connectionsManager)

    /**
     * Lists the stored arguments in createConnection's parameter order, so one assertEquals
     * compares them all.
     */
    private fun TreeSqlConnection.given() =
        listOf(accessControl, derivativeDependencies, externalConnections, cache, layoutProvider, supportEngineerMode, beginOfWeek)

    @Test
    fun `a connection holds an open JDBC connection and what it was given, the short one the defaults`() {
        val dependencies = StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(view("Orders", field("Sum", Number)))
        // Empty anonymous objects are distinct instances, so equality in the list proves each one
        // was passed through unchanged.
        val cache = object : ITreeSqlCache {}
        val access = object : IAccessControl {}
        val external = listOf(object : IExternalConnection {})
        val layout = object : IStructureLayoutExProvider {}
        val full = layer.createConnection(testDb, access, dependencies, external, cache, layout, true, DayOfWeek.SUNDAY) as TreeSqlConnection
        full.use {
            assertEquals(testDb.jdbcUrl, it.jdbcConnection.metaData.url)
            assertEquals(listOf(access, dependencies, external, cache, layout, true, DayOfWeek.SUNDAY), it.given())
        }
        // use closed the TreeSqlConnection, and this asserts that doing so also closed the
        // underlying JDBC connection.
        assertTrue(full.jdbcConnection.isClosed)
        (layer.createConnection(testDb, dependencies, cache) as TreeSqlConnection).use {
            assertTrue(it.jdbcConnection.isValid(1))
            assertEquals(
                listOf(NoAccessRestriction, dependencies, emptyList<Any>(), cache, EmptyStructureLayoutExProvider, false, DayOfWeek.MONDAY),
                it.given(),
            )
        }
    }

    @Test
    fun `a table exists only under its exact name`() {
        // The quoted identifier keeps the capital O, so the table is stored exactly as Orders.
        resetDb("CREATE TABLE \"Orders\" (id int)")
        assertTrue(layer.tableExists(testDb, "Orders"))
        assertTrue(layer.tableExists(testDb, SqlIdentifier("Orders")))
        assertFalse(layer.tableExists(testDb, "orders"))
        // In JDBC getTables the name is a LIKE pattern, where Order_ also matches Orders, so only
        // the exact TABLE_NAME comparison rejects it.
        assertFalse(layer.tableExists(testDb, SqlIdentifier("Order_")))
    }

    @Test
    fun `the database type comes from the URL without connecting`() {
        // The URL names no running server, so getting a result proves no connection was attempted.
        assertEquals(DatabaseType.POSTGRESQL, layer.getDatabaseType(DatabaseConnectionInfo("jdbc:postgresql://localhost:1/none", "", "")))
        assertThrows<IllegalArgumentException> { layer.getDatabaseType(DatabaseConnectionInfo("jdbc:nosuch://localhost/x", "", "")) }
    }
}
