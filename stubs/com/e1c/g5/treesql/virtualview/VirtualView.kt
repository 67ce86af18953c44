// Stand-in for the TreeSQL query engine (not rebuilt): virtual view processing.
package com.e1c.g5.treesql.virtualview

interface IVirtualViewProcessingProvider

data class CompoundVirtualViewProcessingProvider(val providers: List<IVirtualViewProcessingProvider>) :
    IVirtualViewProcessingProvider
