// Stand-in for the outside migration comparison library: holders of the old schema's parts.
package com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel

interface IOldViewParametersHolder
