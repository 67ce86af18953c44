// Stand-in for the outside migration comparison library: the converters a migration uses.
package com.e1c.g5rt.datalayer.migration.comparison

import com._1c.dmf.comparator.converters.IRelationsConverter
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.converters.IControlG5Converter
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFilterG5Converter
import com.e1c.g5rt.datalayer.migration.comparison.converters.IViewConverter
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel.IOldViewParametersHolder

/**
 * Declares a store that hands out six sets of converters, one set per kind; G5ConverterStorage
 * gives back only the entity and attribute sets it was built with, and an empty set for filter,
 * control, old-relations and new-relations converters.
 */
interface IG5ConverterStorage {
    fun getEntityConverters(): Set<IViewConverter>

    fun getFilterConverters(): Set<IFilterG5Converter>

    fun getAttributeConverters(): Set<IFieldConverter>

    fun getControlConverters(): Set<IControlG5Converter>

    fun getOldRelationsConverters(): Set<IRelationsConverter<ConfigurationMigrationModel, ITableView, IOldViewParametersHolder, IViewComparisonContext>>

    fun getNewRelationsConverters(): Set<IRelationsConverter<ConfigurationMigrationModel, ITableView, INewViewParametersHolder, IViewComparisonContext>>
}

/** A storage of entity and attribute converters only. */
class G5ConverterStorage(
    private val entityConverters: Set<IViewConverter>,
    private val attributeConverters: Set<IFieldConverter>,
) : IG5ConverterStorage {
    override fun getEntityConverters() = entityConverters

    override fun getFilterConverters() = emptySet<Nothing>()

    override fun getAttributeConverters() = attributeConverters

    override fun getControlConverters() = emptySet<Nothing>()

    override fun getOldRelationsConverters() = emptySet<Nothing>()

    override fun getNewRelationsConverters() = emptySet<Nothing>()
}
