// Stand-in for the outside names library: the names of views and fields, a namespace and a plain name.
package com.e1c.g5.datalayer.misc

/** A view's name. */
data class LongName(val namespace: String, val namePlain: String) {
    val fullName get() = if (namespace.isEmpty()) namePlain else "$namespace.$namePlain"

    companion object {
        fun fromParts(namespace: String, namePlain: String) = LongName(namespace, namePlain)

        /** The inverse of [fullName]. */
        fun fromString(fullName: String) = fullName.lastIndexOf('.').let { dot ->
            LongName(fullName.take(maxOf(dot, 0)), fullName.substring(dot + 1))
        }
    }
}

/** A field's name. */
data class ShortName(val namespace: String, val namePlain: String) {
    companion object {
        fun fromParts(namespace: String, namePlain: String) = ShortName(namespace, namePlain)
    }
}
