// Stand-in for the TreeSQL query engine (not rebuilt): a connection holds an open JDBC
// connection and all it was given; it runs no query.
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache
import com.e1c.g5.treesql.lang.execution.IAccessControl
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider
import org.threeten.bp.DayOfWeek
import java.sql.Connection

interface IExternalConnection

interface ITreeSqlConnection : AutoCloseable

class TreeSqlConnection(
    val jdbcConnection: Connection,
    val accessControl: IAccessControl,
    val derivativeDependencies: TreeSqlConnectionDerivativeDependencies,
    val externalConnections: List<IExternalConnection>,
    val cache: ITreeSqlCache,
    val layoutProvider: IStructureLayoutExProvider,
    val supportEngineerMode: Boolean,
    val beginOfWeek: DayOfWeek,
) : ITreeSqlConnection {
    override fun close() = jdbcConnection.close()
}
