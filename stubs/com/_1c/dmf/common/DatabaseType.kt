// Stand-in for the outside migration framework: the kinds of database.
package com._1c.dmf.common

enum class DatabaseType(private val subprotocol: String) {
    POSTGRESQL("postgresql"),
    SQLITE("sqlite");

    companion object {
        /** The type named by the subprotocol of a "jdbc:subprotocol:..." URL. */
        fun fromJdbcUrl(url: String): DatabaseType {
            val subprotocol = url.split(':').getOrNull(1)
            return entries.find { url.startsWith("jdbc:") && it.subprotocol == subprotocol }
                ?: throw IllegalArgumentException("Unknown database type of URL $url")
        }
    }
}
