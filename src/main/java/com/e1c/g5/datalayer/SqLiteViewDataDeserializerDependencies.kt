/*
 * Groups the IG5Type-typed type mirror registry, view provider and base value converter that
 * SQLite view data deserialization is given.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistryWithAllTypes
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.types.IG5Type

data class SqLiteViewDataDeserializerDependencies(
    val typeMirrorRegistry: ITypeMirrorRegistryWithAllTypes<IG5Type>,
    val viewProvider: IViewProvider,
    val baseValueConverter: BaseValueConverter<IG5Type>,
)
