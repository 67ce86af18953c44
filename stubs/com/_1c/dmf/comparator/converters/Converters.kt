// Stand-in for the outside migration framework: converter kinds and priorities.
package com._1c.dmf.comparator.converters

/** Ordered from the lowest; ABSOLUTE is the highest. */
enum class ConverterPriority { LOW, NORMAL, HIGH, ABSOLUTE }

interface IRelationsConverter<M, V, H, C>
