// Stand-in for the outside type mirrors library: what the data layer knows of a type.
package com.e1c.g5.datalayer.typemirrors

import com.e1c.g5.datalayer.typemirrors.spi.IStructuralValueFactoryProvider
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.IG5Type

data class TypeMirror(val type: IG5Type)

/** The mirrors of a field's types, in the field's order. */
data class TypeMirrorDomain(val mirrors: List<TypeMirror>)

data class BaseValueConverter<T>(
    val typeMirrorRegistry: ITypeMirrorRegistry<T>,
    val structuralValueFactoryProvider: IStructuralValueFactoryProvider<T>,
)

/** Makes no structural value. */
class EmptyStructuralValueFactoryProvider : IStructuralValueFactoryProvider<IG5Type>
