/*
 * Translates the type domain of each table field through the receiving registry.
 */
package com.e1c.g5.internal.datalayer

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5rt.types.IG5Type

fun ITypeMirrorRegistry<IG5Type>.getViewTableFieldTypeDomains(view: ITableView): List<TypeMirrorDomain> {
    // Entries that are not ITableField are skipped, so the list may be shorter than fields but
    // keeps their order.
    return view.fields.filterIsInstance<ITableField>().map { TypeDomainUtils.translateTypeDomain(this, it.typeDomain) }
}
