// Stand-in for the outside migration comparison library: the views of a schema.
package com.e1c.g5rt.datalayer.migration.comparison.model

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.ITableView

data class ConfigurationMigrationModel(val views: Collection<ITableView>) {
    fun findView(name: LongName): ITableView? = views.find { it.name == name }
}
