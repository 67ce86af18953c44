/*
 * Shared helpers for the tests. It provides name, field and view builders over the impl classes,
 * plus the test database's connection info and connections manager. It also offers JDBC shortcuts
 * that reset the public schema, run a query and list tables.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.DefaultFieldValue
import com.e1c.g5.datalayer.views.impl.TableField
import com.e1c.g5.datalayer.views.impl.TableIndex
import com.e1c.g5.datalayer.views.impl.TableView
import com.e1c.g5rt.datalayer.database.DatabaseConnectionInfo
import com.e1c.g5rt.datalayer.database.DriverManagerConnectionsManager
import com.e1c.g5rt.types.G5PrimitiveType

fun longName(name: String): LongName = LongName.fromParts("", name)

fun shortName(name: String): ShortName = ShortName.fromParts("", name)

/**
 * A null default gives no DefaultFieldValue; any other value is wrapped as
 * DefaultFieldValue.Value.
 */
fun field(name: String, vararg types: G5PrimitiveType, default: Any? = null) =
    TableField(shortName(name), types.toList(), default?.let { DefaultFieldValue.Value(it) })

/**
 * Builds at most one index, named By plus the joined field names, so index [Customer, Sum] gives
 * ByCustomerSum. The index's fields follow the view's field order, not the order of the list, and
 * names with no matching field are dropped.
 */
fun view(name: String, vararg fields: TableField, englishName: String = name, index: List<String>? = null) =
    TableView(longName(name), fields.toList(), listOfNotNull(index?.let { names ->
        TableIndex(shortName("By" + names.joinToString("")), fields.filter { it.name.namePlain in names })
    }), longName(englishName))

/** The test database: DATALAYER_TEST_DB holds its JDBC URL, user and password, split by spaces. */
val testDb = (System.getenv("DATALAYER_TEST_DB") ?: "jdbc:postgresql://localhost:5432/datalayer datalayer datalayer")
    .split(' ').let { (url, user, password) -> DatabaseConnectionInfo(url, user, password) }

/**
 * Every helper and test opens its connections through this one manager.
 */
val connectionsManager = DriverManagerConnectionsManager()

/** Drops every table of the test database, then runs each statement. */
fun resetDb(vararg statements: String) = connectionsManager.getConnection(testDb).use { connection ->
    connection.createStatement().use { statement ->
        statement.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public")
        // Runs the statements in order on the same statement object after the public schema is
        // recreated.
        statements.forEach(statement::execute)
    }
}

/** Each row of the query as a list of its values. */
fun query(sql: String): List<List<Any?>> = connectionsManager.getConnection(testDb).use { connection ->
    connection.createStatement().use { statement ->
        statement.executeQuery(sql).use { rs ->
            generateSequence { if (rs.next()) (1..rs.metaData.columnCount).map(rs::getObject) else null }.toList()
        }
    }
}

/**
 * Returns the public schema's table names sorted, so tests can compare them with fixed lists.
 */
fun tables() = query("SELECT tablename FROM pg_tables WHERE schemaname = 'public' ORDER BY 1").map { it[0] }
