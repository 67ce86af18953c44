// Stand-in for the outside mapping library: how values of a type domain are stored.
package com.e1c.g5.datalayer.mapping.typemapping

import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain

interface ITypesMapping {
    /** The essence groups (SQL column types) that store a value of the domain. */
    fun getEssences(domain: TypeMirrorDomain): List<List<String>>
}
