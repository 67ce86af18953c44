/*
 * Subtype of MigrationException that only wraps its causing exception.
 */
package com.e1c.g5.datalayer

class MigrationDatabaseException(cause: Exception) : MigrationException(cause)
