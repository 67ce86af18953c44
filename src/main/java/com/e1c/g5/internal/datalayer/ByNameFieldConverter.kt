/*
 * Builds, for each field of a new view, the expression that supplies its value during migration.
 * It forms a lookup key from the owning view and the field, maps it to an old field name, and
 * searches the current row source for that name. It then takes either the old field's expression
 * or a constant built from the default.
 */
package com.e1c.g5.internal.datalayer

import com._1c.dmf.comparator.converters.ConverterPriority
import com._1c.dmf.comparator.predicates.CommonPredicates
import com._1c.dmf.comparator.predicates.IPredicate
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.DefaultFieldValue
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.dsl.Expressions
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IFieldComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IFromListItemParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewFieldParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder

/**
 * A field converter that takes old model expressions by field name, using [namesMap] to map
 * new field names to old ones; otherwise the field's default value is used. See related [ByNameViewConverter].
 */
internal class ByNameFieldConverter(val namesMap: Map<String, String>) : IFieldConverter {
	/**
	 * Every field passes this condition.
	 */
	override fun getConvertCondition(): IPredicate<in INewFieldParametersHolder, ConfigurationMigrationModel, in IFieldComparisonContext> =
		CommonPredicates.alwaysTrue()

	override fun getPriority() = ConverterPriority.ABSOLUTE

	override fun getConvertExpression(
		context: IFieldComparisonContext,
		argument: IExpression?,
		newField: INewFieldParametersHolder,
	): IExpression {
		// The cast expects the field's owner to be a new view holder, else ClassCastException.
		val view = newField.getOwner(context) as INewViewParametersHolder

		// The key joins plain names with a dot: view Orders and field Total give "Orders.Total",
		// and a hit such as "Sum" becomes Sum in the new field's namespace.
		val oldName = namesMap["${view.name.namePlain}.${newField.name.namePlain}"]
			?.let { ShortName.fromParts(newField.name.namespace, it) }
			?: newField.name

		// Only an ITableField whose default is DefaultFieldValue.Value yields a computed constant;
		// every other field without a match passes null to Expressions.constant.
		return (context.rowSource as IFromListItemParametersHolder)
			.findField(oldName)
			?.expression
			?: Expressions.constant(
				((newField.field as? ITableField)?.defaultValue as? DefaultFieldValue.Value)?.compute()
			)
	}
}
