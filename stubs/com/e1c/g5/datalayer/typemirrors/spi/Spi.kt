// Stand-in for the outside type mirrors library: its service interfaces.
package com.e1c.g5.datalayer.typemirrors.spi

import com.e1c.g5.datalayer.typemirrors.TypeMirror

interface IStructuralValueFactoryProvider<T>

interface ITypeMirrorRegistry<T> {
    /** Fails with IllegalArgumentException for a type the registry does not know. */
    fun getTypeMirror(type: T): TypeMirror

    val typeMap: Map<T, TypeMirror>
}

interface ITypeMirrorRegistryWithAllTypes<T> : ITypeMirrorRegistry<T> {
    fun getAllTypeMirrors(): Collection<TypeMirror>
}
