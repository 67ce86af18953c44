/*
 * Checks the mapping side of the data layer. It covers type id mode selection and the tables,
 * columns and indices that createMappingFromSchema derives. It also covers both kinds of db type
 * registry in derivative dependencies, and checks that standalone dependencies agree with the
 * derived mapping. Orders has an index on Customer and Sum, and Goods has the English name
 * Products to show that table names come from it.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.mapping.FieldEssenceMapping
import com.e1c.g5.datalayer.mapping.FieldMapping
import com.e1c.g5.datalayer.mapping.ViewMapping
import com.e1c.g5.datalayer.mapping.ViewMappingProvider
import com.e1c.g5.datalayer.mapping.g5specific.G5NumberTypeIdDbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5StringTypeIdDbTypeRegistry
import com.e1c.g5.datalayer.mapping.g5specific.G5TypesMapping
import com.e1c.g5.datalayer.mapping.g5specific.ITypeNumberRegistry
import com.e1c.g5.datalayer.mapping.g5specific.PersistentTypeNumberRegistry
import com.e1c.g5.datalayer.typemirrors.g5.EmptyStructuralTypeMirrorBlueprintProvider
import com.e1c.g5.internal.datalayer.createMappingFromSchema
import com.e1c.g5.treesql.virtualview.CompoundVirtualViewProcessingProvider
import com.e1c.g5rt.types.G5PrimitiveType.Boolean
import com.e1c.g5rt.types.G5PrimitiveType.Number
import com.e1c.g5rt.types.G5PrimitiveType.String
import com.e1c.g5rt.types.IG5Type
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MappingTest {
    private val orders = view(
        "Orders", field("Customer", String), field("Sum", Number), field("Paid", Boolean), index = listOf("Customer", "Sum")
    )
    private val goods = view("Goods", field("Title", String), englishName = "Products")
    private val schema = listOf(orders, goods)
    private val layer = G5DataLayerFactory.create(connectionsManager)

    /**
     * Builds the expected entry for one field: one column, named after the field, with the given
     * database type.
     */
    private fun column(type: kotlin.String, name: kotlin.String) =
        shortName(name) to FieldMapping(listOf(listOf(FieldEssenceMapping(type, name))))

    @Test
    fun `types mapping follows the type id mode`() {
        assertEquals(G5TypesMapping.NUMBER_TYPE_ID, layer.getTypesMapping(true))
        assertEquals(G5TypesMapping.STRING_TYPE_ID, layer.getTypesMapping(false))
    }

    @Test
    fun `a schema maps to tables of its English names, a column a field, indices by field list`() {
        // Under the numeric mapping, String, Number and Boolean become varchar, numeric and
        // boolean columns. Goods maps to the table Products and has no indices.
        assertEquals(
            mapOf(
                longName("Orders") to ViewMapping(
                    "Orders",
                    mapOf(column("varchar", "Customer"), column("numeric", "Sum"), column("boolean", "Paid")),
                    mapOf(listOf(shortName("Customer"), shortName("Sum")) to "ByCustomerSum"),
                ),
                longName("Goods") to ViewMapping("Products", mapOf(column("varchar", "Title")), emptyMap()),
            ),
            schema.createMappingFromSchema(),
        )
        // A field of two types yields two essences, so the single().single() in
        // createMappingFromSchema throws IllegalArgumentException.
        assertThrows<IllegalArgumentException> { listOf(view("Mixed", field("Value", String, Number))).createMappingFromSchema() }
    }

    @Test
    fun `derivative dependencies in number and string type id modes`() {
        val mapping = schema.createMappingFromSchema()
        // An empty anonymous registry, compared only by equality with what it was passed into.
        val transient = object : ITypeNumberRegistry {}

        // typeNumbers is typed as nullable and cast, so that a gap can pass through the non-null
        // parameter type.
        val dependencies = { typeNumbers: List<IG5Type?>, useNumberTypeId: kotlin.Boolean ->
            @Suppress("UNCHECKED_CAST")
            layer.createDerivativeDependencies(
                schema, mapping, setOf(String, Number, Boolean), typeNumbers as List<IG5Type>, transient,
                EmptyStructuralTypeMirrorBlueprintProvider, CompoundVirtualViewProcessingProvider(emptyList()), useNumberTypeId,
            )
        }
        // Number gets type number 0, nothing gets 1, and String gets 2.
        val numbers = dependencies(listOf(Number, null, String), true)
        val registry = numbers.typeMirrorRegistry
        val persistent = PersistentTypeNumberRegistry(listOf(registry.getTypeMirror(Number), null, registry.getTypeMirror(String)))
        assertEquals(G5NumberTypeIdDbTypeRegistry(persistent, transient), numbers.dbTypeRegistry)
        assertEquals(ViewMappingProvider(mapping), numbers.viewMappingProvider)
        // The view provider returns the schema's own view objects, looked up by name.
        schema.forEach { assertSame(it, numbers.viewProvider.getView(it.name)) }

        // In string id mode, an empty typeNumbers is enough because it is ignored.
        val strings = dependencies(emptyList(), false)
        assertEquals(G5StringTypeIdDbTypeRegistry(G5TypesMapping.STRING_TYPE_ID, strings.typeMirrorRegistry), strings.dbTypeRegistry)
    }

    @Test
    fun `standalone dependencies from a vararg and from a collection agree`() {
        // Exercises the vararg and Collection overloads, which must produce the same mapping.
        val fromVararg = StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(orders, goods)
        val fromCollection = StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(schema)
        assertEquals(ViewMappingProvider(schema.createMappingFromSchema()), fromCollection.viewMappingProvider)
        assertEquals(fromCollection.viewMappingProvider, fromVararg.viewMappingProvider)
        // The registry holds exactly the three types used by the fields of both views.
        assertEquals(setOf(String, Number, Boolean), fromVararg.typeMirrorRegistry.typeMap.keys)
    }
}
