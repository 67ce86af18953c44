// Stand-in for the outside migration comparison library: what converters are handed.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext

interface IParametersHolder {
    fun getOwner(context: IViewComparisonContext): IParametersHolder?
}

/** A source of rows; each of its fields gives an expression. */
interface IFromListItemParametersHolder {
    fun findField(name: ShortName): Field?

    interface Field {
        val expression: IExpression
    }
}

/** The value of a field of a view in the old schema. */
data class ColumnReference(val view: LongName, val field: ShortName) : IExpression

data class ViewRowSource(val view: ITableView) : IFromListItemParametersHolder {
    override fun findField(name: ShortName) = view.fields.find { it.name == name }?.let {
        object : IFromListItemParametersHolder.Field {
            override val expression = ColumnReference(view.name, name)
        }
    }
}

object ParametersHolders {
    fun fromView(view: ITableView): IFromListItemParametersHolder = ViewRowSource(view)
}
