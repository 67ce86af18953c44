/*
 * Builds TreeSQL connection derivative dependencies from nothing but a set of table views.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.typemirrors.g5.EmptyStructuralTypeMirrorBlueprintProvider
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.internal.datalayer.createMappingFromSchema
import com.e1c.g5.internal.datalayer.doCreateDerivativeDependencies
import com.e1c.g5.treesql.lang.execution.Facade
import com.e1c.g5.treesql.virtualview.CompoundVirtualViewProcessingProvider

object StandaloneDerivativeDependenciesCreator {

    @JvmStatic
    fun createDerivativeDependencies(vararg schema: ITableView): TreeSqlConnectionDerivativeDependencies {
        // Copies the varargs into a list and delegates to the collection overload.
        return createDerivativeDependencies(schema.toList())
    }

    @JvmStatic
    fun createDerivativeDependencies(schema: Collection<ITableView>): TreeSqlConnectionDerivativeDependencies {
        // Derives the view mapping and the G5 type list from the schema itself. The other
        // arguments are fixed: an empty list, null, the empty blueprint provider, a compound
        // virtual view processing provider over no providers, and true.
        return doCreateDerivativeDependencies(
            schema,
            schema.createMappingFromSchema(),
            Facade.typesFromViewsG5(schema),
            emptyList(),
            null,
            EmptyStructuralTypeMirrorBlueprintProvider,
            CompoundVirtualViewProcessingProvider(emptyList()),
            true,
        )
    }
}
