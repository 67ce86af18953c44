// Stand-in for the TreeSQL query engine (not rebuilt): the types of views and access control.
package com.e1c.g5.treesql.lang.execution

import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5rt.types.IG5Type

object Facade {
    /** The types of the views' table fields. */
    fun typesFromViewsG5(views: Collection<INamedView>): Set<IG5Type> =
        views.flatMap { it.fields }.filterIsInstance<ITableField>().flatMapTo(LinkedHashSet()) { it.typeDomain }
}

interface IAccessControl

/** Restricts nothing. */
object NoAccessRestriction : IAccessControl
