// Stand-in for the outside migration comparison library: the converter interfaces.
package com.e1c.g5rt.datalayer.migration.comparison.converters

import com._1c.dmf.comparator.converters.ConverterPriority
import com._1c.dmf.comparator.predicates.IPredicate
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IFromListItemParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder

/** Gives the row sources of a new view. */
interface IViewConverter {
    fun getConvertCondition(): IPredicate<in INewViewParametersHolder, ConfigurationMigrationModel, in IViewComparisonContext>

    fun createRowSources(context: IViewComparisonContext, newView: INewViewParametersHolder): Collection<IFromListItemParametersHolder>
}

/** Gives the expression of a new field; [argument] is the same-name field of the row source. */
interface IFieldConverter {
    fun getConvertCondition(): IPredicate<in INewFieldParametersHolder, ConfigurationMigrationModel, in IFieldComparisonContext>

    fun getPriority(): ConverterPriority

    fun getConvertExpression(context: IFieldComparisonContext, argument: IExpression?, newField: INewFieldParametersHolder): IExpression
}

interface IFilterG5Converter

interface IControlG5Converter
