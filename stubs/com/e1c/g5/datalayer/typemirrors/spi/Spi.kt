// Stand-in for the outside type mirrors library: its service interfaces.
package com.e1c.g5.datalayer.typemirrors.spi

import com.e1c.g5.datalayer.typemirrors.TypeMirror

interface IStructuralValueFactoryProvider<T>

interface ITypeMirrorRegistryWithAllTypes<T> : ITypeMirrorRegistry<T> {
    fun getAllTypeMirrors(): Collection<TypeMirror>
}
