// Stand-in for the TreeSQL query engine (not rebuilt): an expression of a query.
package com.e1c.g5.treesql.ast.expressions

interface IExpression
