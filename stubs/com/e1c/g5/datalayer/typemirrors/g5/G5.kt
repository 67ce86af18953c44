// Stand-in for the outside type mirrors library: mirrors of the primitive types.
package com.e1c.g5.datalayer.typemirrors.g5

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistryWithAllTypes
import com.e1c.g5.treesql.internal.lang.types.SimpleTypeRegistry
import com.e1c.g5rt.types.G5PrimitiveType
import com.e1c.g5rt.types.IG5Type

interface IStructuralTypeMirrorBlueprintProvider

/** Has a blueprint for no structural type. */
object EmptyStructuralTypeMirrorBlueprintProvider : IStructuralTypeMirrorBlueprintProvider

private fun buildMirror(type: IG5Type): TypeMirror {
    require(type is G5PrimitiveType) { "No type mirror can be built for type ${type.name}" }
    return TypeMirror(type)
}

private fun unknown(type: IG5Type): Nothing = throw IllegalArgumentException("Unknown type ${type.name}")

/** Builds the mirrors of the given types at once. */
class G5TypeMirrorRegistry(
    blueprintProvider: IStructuralTypeMirrorBlueprintProvider,
    types: Set<IG5Type>,
) : ITypeMirrorRegistryWithAllTypes<IG5Type> {
    override val typeMap = types.associateWith(::buildMirror)

    override fun getTypeMirror(type: IG5Type) = typeMap[type] ?: unknown(type)

    override fun getAllTypeMirrors() = typeMap.values
}

/** Builds the mirror of a type of the type registry when it is first asked for. */
class LazyG5TypeMirrorRegistry(
    blueprintProvider: IStructuralTypeMirrorBlueprintProvider,
    private val typeRegistry: SimpleTypeRegistry,
) : ITypeMirrorRegistry<IG5Type> {
    override val typeMap = HashMap<IG5Type, TypeMirror>()

    override fun getTypeMirror(type: IG5Type) =
        if (type in typeRegistry.types) typeMap.getOrPut(type) { buildMirror(type) } else unknown(type)
}

object TypeDomainUtils {
    fun translateTypeDomain(registry: ITypeMirrorRegistry<IG5Type>, typeDomain: List<IG5Type>) =
        TypeMirrorDomain(typeDomain.map(registry::getTypeMirror))
}
