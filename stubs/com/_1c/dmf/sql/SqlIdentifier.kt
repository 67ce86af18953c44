// Stand-in for the outside migration framework: an SQL name, exact and case-kept.
package com._1c.dmf.sql

data class SqlIdentifier(val name: String)
