// Stand-in for the outside views library: plain views, fields and indices, and a provider over them.
package com.e1c.g5.datalayer.views.impl

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.DefaultFieldValue
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableIndex
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

data class SimpleViewProvider(private val views: Collection<INamedView>) : IViewProvider {
    private val byName = views.associateBy { it.name }

    override fun getView(name: LongName): INamedView? = byName[name]
}

data class TableView(
    override val name: LongName,
    override val fields: List<IField>,
    override val indices: List<ITableIndex> = emptyList(),
    private val englishName: LongName = name,
) : ITableView {
    override fun getName(lang: LangAlias): LongName = englishName
}

data class TableField(
    override val name: ShortName,
    override val typeDomain: List<IG5Type>,
    override val defaultValue: DefaultFieldValue? = null,
) : ITableField

data class TableIndex(override val name: ShortName, override val fields: List<IField>) : ITableIndex
