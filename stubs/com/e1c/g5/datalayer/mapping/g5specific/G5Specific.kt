// Stand-in for the outside mapping library: the mapping of the runtime's types and type ids.
package com.e1c.g5.datalayer.mapping.g5specific

import com.e1c.g5.datalayer.mapping.IDbTypeRegistry
import com.e1c.g5.datalayer.mapping.typemapping.ITypesMapping
import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5rt.types.G5PrimitiveType
import com.e1c.g5rt.types.IG5Type

/** Each constant stores the type id of a composite value in its own SQL type. */
enum class G5TypesMapping(private val typeIdEssence: String) : ITypesMapping {
    NUMBER_TYPE_ID("integer"),
    STRING_TYPE_ID("varchar");

    /** One essence for a one-type domain; a composite domain gets a type-id group beside its value essences. */
    override fun getEssences(domain: TypeMirrorDomain): List<List<String>> {
        val values = domain.mirrors.map { listOf(sqlType(it)) }
        return if (values.size == 1) values else listOf(listOf(typeIdEssence)) + values
    }

    private fun sqlType(mirror: TypeMirror) = when (mirror.type) {
        G5PrimitiveType.String -> "varchar"
        G5PrimitiveType.Number -> "numeric"
        G5PrimitiveType.Boolean -> "boolean"
        else -> throw IllegalArgumentException("No SQL type for ${mirror.type.name}")
    }
}

interface ITypeNumberRegistry

/** Entry i is the mirror of type number i; a null entry numbers no type. */
data class PersistentTypeNumberRegistry(val mirrors: List<TypeMirror?>) : ITypeNumberRegistry

data class G5NumberTypeIdDbTypeRegistry(
    val persistent: ITypeNumberRegistry,
    val transient: ITypeNumberRegistry?,
) : IDbTypeRegistry

data class G5StringTypeIdDbTypeRegistry(
    val typesMapping: G5TypesMapping,
    val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
) : IDbTypeRegistry
