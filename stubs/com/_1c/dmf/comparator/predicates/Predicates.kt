// Stand-in for the outside migration framework: the conditions of converters.
package com._1c.dmf.comparator.predicates

fun interface IPredicate<T, M, C> {
    fun test(item: T, model: M, context: C): Boolean
}

object CommonPredicates {
    fun <T, M, C> alwaysTrue(): IPredicate<T, M, C> = IPredicate { _, _, _ -> true }
}
