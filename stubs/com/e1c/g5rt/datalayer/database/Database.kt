// Stand-in for the outside runtime database library: connection parameters and JDBC connections.
package com.e1c.g5rt.datalayer.database

import java.sql.Connection
import java.sql.DriverManager

interface IDatabaseConnectionInfo {
    val jdbcUrl: String
    val user: String
    val password: String
}

data class DatabaseConnectionInfo(
    override val jdbcUrl: String,
    override val user: String,
    override val password: String,
) : IDatabaseConnectionInfo

interface IDatabaseConnectionsManager {
    fun getConnection(connectionInfo: IDatabaseConnectionInfo): Connection
}

/** Opens a new connection through DriverManager on each call. */
class DriverManagerConnectionsManager : IDatabaseConnectionsManager {
    override fun getConnection(connectionInfo: IDatabaseConnectionInfo): Connection =
        DriverManager.getConnection(connectionInfo.jdbcUrl, connectionInfo.user, connectionInfo.password)
}

interface IDBMSSpecificConversionsProvider {
    /** The versions of how a database stored values, oldest first. */
    enum class Version { V1, V2 }
}
