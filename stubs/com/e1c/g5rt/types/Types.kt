// Stand-in for the outside runtime types library: a type by name and the primitive types.
package com.e1c.g5rt.types

import java.math.BigDecimal

interface IG5Type {
    val name: String
}

/** The primitive types the stand-ins know, each with the class of its values. */
enum class G5PrimitiveType(val valueClass: Class<*>) : IG5Type {
    String(kotlin.String::class.java),
    Number(BigDecimal::class.java),
    Boolean(kotlin.Boolean::class.javaObjectType),
}
