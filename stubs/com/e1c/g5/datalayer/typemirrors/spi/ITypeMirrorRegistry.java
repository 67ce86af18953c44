// Stand-in for the outside type mirrors library: the mirror of each type it knows.
package com.e1c.g5.datalayer.typemirrors.spi;

import com.e1c.g5.datalayer.typemirrors.TypeMirror;
import java.util.Map;

public interface ITypeMirrorRegistry<T> {
    /** Fails with IllegalArgumentException for a type the registry does not know. */
    TypeMirror getTypeMirror(T type);

    Map<T, TypeMirror> getTypeMap();
}
