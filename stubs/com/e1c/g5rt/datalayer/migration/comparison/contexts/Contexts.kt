// Stand-in for the outside migration comparison library: what a converter is called in.
package com.e1c.g5rt.datalayer.migration.comparison.contexts

interface IViewComparisonContext

interface IFieldComparisonContext : IViewComparisonContext {
    /** The row source of the field's view. */
    val rowSource: Any
}
