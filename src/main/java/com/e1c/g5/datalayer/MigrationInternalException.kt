/*
 * Second MigrationException subtype, also only wrapping its causing exception.
 */
package com.e1c.g5.datalayer

class MigrationInternalException(cause: Exception) : MigrationException(cause)
