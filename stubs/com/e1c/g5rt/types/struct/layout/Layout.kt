// Stand-in for the outside runtime types library: structure layouts.
package com.e1c.g5rt.types.struct.layout

interface IStructureLayoutExProvider

/** Knows no structure layout. */
object EmptyStructureLayoutExProvider : IStructureLayoutExProvider
