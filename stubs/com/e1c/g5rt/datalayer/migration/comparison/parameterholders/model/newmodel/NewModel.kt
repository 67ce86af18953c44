// Stand-in for the outside migration comparison library: holders of the new schema's parts.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.IParametersHolder

interface INewViewsModelParametersHolder : IParametersHolder {
    fun getOldModel(context: IViewComparisonContext): ConfigurationMigrationModel
}

/** Its owner is the new model's holder. */
interface INewViewParametersHolder : IParametersHolder {
    val name: LongName
}

/** Its owner is its view's holder. */
interface INewFieldParametersHolder : IParametersHolder {
    val name: ShortName
    val field: IField
}
