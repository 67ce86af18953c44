// Stand-in for the TreeSQL query engine (not rebuilt): a registry of types.
package com.e1c.g5.treesql.internal.lang.types

import com.e1c.g5rt.types.IG5Type

data class SimpleTypeRegistry(val types: Set<IG5Type>)
