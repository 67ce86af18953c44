// Stand-in for the TreeSQL query engine (not rebuilt): building expressions.
package com.e1c.g5.treesql.dsl

import com.e1c.g5.treesql.ast.expressions.IExpression

data class ConstantExpression(val value: Any?) : IExpression

object Expressions {
    fun constant(value: Any?): IExpression = ConstantExpression(value)
}
