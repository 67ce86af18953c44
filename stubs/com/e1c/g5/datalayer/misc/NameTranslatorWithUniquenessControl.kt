// Stand-in for the outside names library: turns names into unique, file-safe names.
package com.e1c.g5.datalayer.misc

class NameTranslatorWithUniquenessControl(
    private val maxLength: Int,
    reservedNames: List<String>,
    private val caseSensitive: Boolean,
) {
    private val taken = reservedNames.mapTo(HashSet()) { key(it) }

    private fun key(name: String) = if (caseSensitive) name else name.lowercase()

    /** A name of letters, digits, '_' and '-' made from the full name, unique among all names given before. */
    fun translate(name: LongName, defaultName: String): String {
        val base = name.fullName.replace(Regex("[^\\p{L}\\p{N}_-]"), "_").take(maxLength).ifEmpty { defaultName }
        var result = base
        var number = 1
        while (!taken.add(key(result))) {
            val suffix = "_${++number}"
            result = base.take(maxLength - suffix.length) + suffix
        }
        return result
    }
}
