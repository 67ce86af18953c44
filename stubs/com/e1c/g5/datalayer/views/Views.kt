// Stand-in for the outside views library: views, their fields and indices.
package com.e1c.g5.datalayer.views

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

interface INamedView {
    val name: LongName
    val fields: List<IField>

    fun getName(lang: LangAlias): LongName
}

interface ITableView : INamedView {
    val indices: List<ITableIndex>
}

interface IField {
    val name: ShortName
}

interface ITableField : IField {
    /** More than one type makes the field composite. */
    val typeDomain: List<IG5Type>
    val defaultValue: DefaultFieldValue?
}

interface ITableIndex {
    val name: ShortName
    val fields: List<IField>
}

sealed interface DefaultFieldValue {
    data class Value(private val value: Any?) : DefaultFieldValue {
        fun compute(): Any? = value
    }
}

interface IViewProvider {
    /** The view of that name, or null when there is none. */
    fun getView(name: LongName): INamedView?
}
