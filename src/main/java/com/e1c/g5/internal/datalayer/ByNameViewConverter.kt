/*
 * Supplies the row sources for each new view by mapping its plain name through namesMap and
 * looking that name up in the old model, which it reaches through the view's owning model holder.
 * ByNameFieldConverter later reads old fields from the row source it finds in its context.
 */
package com.e1c.g5.internal.datalayer

import com._1c.dmf.comparator.predicates.CommonPredicates
import com._1c.dmf.comparator.predicates.IPredicate
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.converters.IViewConverter
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IFromListItemParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.ParametersHolders
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewsModelParametersHolder

/**
 * A view converter that finds views of the old model by name, using [namesMap] to map new view
 * names to old ones; the namespace stays the same. See also [ByNameFieldConverter].
 */
internal class ByNameViewConverter(private val namesMap: Map<String, String>) : IViewConverter {
	override fun getConvertCondition() : IPredicate<in INewViewParametersHolder, ConfigurationMigrationModel, in IViewComparisonContext> =
		CommonPredicates.alwaysTrue()

	override fun createRowSources(
		context: IViewComparisonContext,
		newView: INewViewParametersHolder,
	): Collection<IFromListItemParametersHolder> {
		// Keys here are bare view names: an entry "NewOrders" to "Orders" makes NewOrders read
		// from Orders in the same namespace.
		val oldName = namesMap[newView.name.namePlain]
			?.let { LongName.fromParts(newView.name.namespace, it) }
			?: newView.name

		// The cast expects the view's owner to be a views-model holder.
		val oldView = (newView.getOwner(context) as INewViewsModelParametersHolder)
			.getOldModel(context)
			.findView(oldName)
		// An old view that isn't found gives an empty set, not null.
		return if (oldView != null) setOf(ParametersHolders.fromView(oldView)) else emptySet()
	}
}
