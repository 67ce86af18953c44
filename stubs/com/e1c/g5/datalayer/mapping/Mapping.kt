// Stand-in for the outside mapping library: how views lie in tables.
package com.e1c.g5.datalayer.mapping

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName

/** [indices] maps each index's field list to the index's name. */
data class ViewMapping(
    val tableName: String,
    val fields: Map<ShortName, FieldMapping>,
    val indices: Map<List<ShortName>, String>,
)

/** The essence groups of a field, each essence in a column of its own. */
data class FieldMapping(val essences: List<List<FieldEssenceMapping>>)

/** [essence] is the SQL type of the column. */
data class FieldEssenceMapping(val essence: String, val columnName: String)

interface IViewMappingProvider

data class ViewMappingProvider(val mapping: Map<LongName, ViewMapping>) : IViewMappingProvider

interface IDbTypeRegistry
