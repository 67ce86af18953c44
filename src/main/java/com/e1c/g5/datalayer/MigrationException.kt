/*
 * Open unchecked base for migration exceptions, wrapping the causing exception.
 */
package com.e1c.g5.datalayer

open class MigrationException(cause: Exception) : RuntimeException(cause)
