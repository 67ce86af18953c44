@file:JvmName("G5DataLayerKt")

package com.e1c.g5.internal.datalayer

import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies
import com.e1c.g5.datalayer.mapping.FieldEssenceMapping
import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.ViewMappingProvider
import com.e1c.g5.datalayer.mapping.g5specific.G5NumberTypeIdDbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5StringTypeIdDbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5TypesMapping
import com.e1c.g5.datalayer.mapping.g5specific.ITypeNumberRegistry
import com.e1c.g5.datalayer.mapping.g5specific.PersistentTypeNumberRegistry
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.g5.EmptyStructuralTypeMirrorBlueprintProvider
import com.e1c.g5.datalayer.typemirrors.g5.G5TypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.g5.IStructuralTypeMirrorBlueprintProvider
import com.e1c.g5.datalayer.typemirrors.g5.LazyG5TypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.g5.TypeDomainUtils
import com.e1c.g5.datalayer.views.INamedView
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.impl.SimpleViewProvider
import com.e1c.g5.treesql.internal.lang.types.SimpleTypeRegistry
import com.e1c.g5.treesql.lang.execution.Facade
import com.e1c.g5.treesql.virtualview.IVirtualViewProcessingProvider
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.utils.common.LangAlias

/**
 * Standalone storage always uses numeric type ids, so this is the NUMBER_TYPE_ID mapping.
 */
internal val standaloneStorageTypesMapping: G5TypesMapping
    get() = getTypesMappingImpl(true)

internal fun getTypesMappingImpl(useNumberTypeId: Boolean): G5TypesMapping {
    return if (useNumberTypeId) G5TypesMapping.NUMBER_TYPE_ID else G5TypesMapping.STRING_TYPE_ID
}

internal fun doCreateDerivativeDependencies(
    schema: Collection<INamedView>,
    mapping: Map<LongName, ViewMapping>,
    types: Set<IG5Type>,
    typeNumbers: List<IG5Type?>,
    transientTypeNumberRegistry: ITypeNumberRegistry?,
    blueprintProvider: IStructuralTypeMirrorBlueprintProvider,
    virtualViewProcessingProvider: IVirtualViewProcessingProvider,
    useNumberTypeId: Boolean,
): TreeSqlConnectionDerivativeDependencies {
    val viewProvider = SimpleViewProvider(schema)
    val typeMirrorsRegistry = G5TypeMirrorRegistry(blueprintProvider, types)
    val typesMapping = getTypesMappingImpl(useNumberTypeId)
    // Entry i of typeNumbers becomes the mirror for type number i; null entries stay null so later
    // numbers keep their positions.
    val dbTypeRegistry = if (useNumberTypeId) {
        G5NumberTypeIdDbTypeRegistry(
            PersistentTypeNumberRegistry(typeNumbers.map { it?.let(typeMirrorsRegistry::getTypeMirror) }),
            transientTypeNumberRegistry
        )
    } else {
        // String type ids need neither typeNumbers nor the transient registry; both are ignored in
        // this branch.
        G5StringTypeIdDbTypeRegistry(typesMapping, typeMirrorsRegistry)
    }
    val viewMappingProvider = ViewMappingProvider(mapping)
    return TreeSqlConnectionDerivativeDependencies(
        viewProvider,
        virtualViewProcessingProvider,
        viewMappingProvider,
        typeMirrorsRegistry,
        dbTypeRegistry,
        useNumberTypeId,
    )
}

fun Collection<ITableView>.createMappingFromSchema(): Map<LongName, ViewMapping> {
    val types = Facade.typesFromViewsG5(this)
    val typeRegistry = SimpleTypeRegistry(types)
    // Mirrors are built lazily from the schema's own types, with no structural blueprints.
    val typeMirrorsRegistry = LazyG5TypeMirrorRegistry(EmptyStructuralTypeMirrorBlueprintProvider, typeRegistry)
    // Keyed by view name; if two views share a name, the last one wins. The table name is the
    // view's English plain name.
    return associate { view ->
        view.name to ViewMapping(
            view.getName(LangAlias.English).namePlain,
            view.fields.filterIsInstance<ITableField>().associate { field ->
                val fieldDomain = TypeDomainUtils.translateTypeDomain(typeMirrorsRegistry, field.typeDomain)
                // Only ITableField fields are mapped, each to one column named after the field;
                // single().single() throws unless the domain yields exactly one group with one
                // essence.
                field.name to FieldMapping(
                    listOf(listOf(FieldEssenceMapping(
                        standaloneStorageTypesMapping.getEssences(fieldDomain).single().single(),
                        field.name.namePlain
                    )))
                )
            },
            view.indices.associate {
                // Key is the index's field names in index order; indices over the same field list
                // collapse to the last one.
                it.fields.map { field -> field.name } to it.name.namePlain
            }
        )
    }
}
