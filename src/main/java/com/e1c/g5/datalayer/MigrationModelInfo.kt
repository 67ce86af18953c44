/*
 * Bundles a configuration migration model with its view mapping, type list, structural blueprint
 * provider and types mapping. Both constructors are private, so the only entry point is
 * Builder.builder(model). Chained setters then replace the defaults, and build() turns the
 * builder's current values into an immutable holder.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.g5specific.G5TypesMapping
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.g5.EmptyStructuralTypeMirrorBlueprintProvider
import com.e1c.g5.datalayer.typemirrors.g5.IStructuralTypeMirrorBlueprintProvider
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.types.IG5Type

class MigrationModelInfo private constructor(
    val model: ConfigurationMigrationModel,
    val mapping: Map<LongName, ViewMapping>,
    val typeNumbers: List<IG5Type>,
    val blueprintProvider: IStructuralTypeMirrorBlueprintProvider,
    val typesMapping: G5TypesMapping,
) {
    /**
     * Any setter left uncalled keeps its default: an empty mapping, an empty type list, the empty
     * blueprint provider and NUMBER_TYPE_ID. Each setter returns this builder, so a later call
     * overrides an earlier one.
     */
    class Builder private constructor(
        private var model: ConfigurationMigrationModel,
        private var mapping: Map<LongName, ViewMapping> = emptyMap(),
        private var typeNumbers: List<IG5Type> = emptyList(),
        private var blueprintProvider: IStructuralTypeMirrorBlueprintProvider = EmptyStructuralTypeMirrorBlueprintProvider,
        private var typesMapping: G5TypesMapping = G5TypesMapping.NUMBER_TYPE_ID,
    ) {
        fun mapping(mapping: Map<LongName, ViewMapping>) = apply { this.mapping = mapping }

        fun typeNumbers(typeNumbers: List<IG5Type>) = apply { this.typeNumbers = typeNumbers }

        fun blueprintProvider(blueprintProvider: IStructuralTypeMirrorBlueprintProvider) =
            apply { this.blueprintProvider = blueprintProvider }

        fun typesMapping(typesMapping: G5TypesMapping) = apply { this.typesMapping = typesMapping }

        /**
         * Each call creates a new instance from the current fields, so one builder can yield
         * several results. Those results share the same map and list references.
         */
        fun build() = MigrationModelInfo(
            model = model,
            mapping = mapping,
            typeNumbers = typeNumbers,
            blueprintProvider = blueprintProvider,
            typesMapping = typesMapping
        )

        companion object {
            fun builder(model: ConfigurationMigrationModel) = Builder(model)
        }
    }
}
