/*
 * Holds the view, virtual-view, mapping, type mirror and DB type providers a TreeSQL connection
 * works with, plus the number-type-ID flag, as an immutable value object.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.IViewMappingProvider
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type

data class TreeSqlConnectionDerivativeDependencies(
    val viewProvider: IViewProvider,
    val virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    val viewMappingProvider: IViewMappingProvider,
    val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    val dbTypeRegistry: IDbTypeRegistry,
    val useNumberTypeId: Boolean,
) {
    /**
     * Returns a shallow copy with only the view provider replaced. All other fields stay shared
     * with this instance.
     */
    fun withViewProvider(viewProvider: IViewProvider): TreeSqlConnectionDerivativeDependencies =
        copy(viewProvider = viewProvider)
}
