/*
 * Runs an end-to-end example: create a schema, fill it, migrate it with renames, then round-trip
 * its rows through JSON. It creates v1, inserts two orders, and migrates to v2, where Orders
 * becomes Orders2 and Total becomes Sum. It then serializes the Orders2 rows with a serialization
 * type mirror registry and writes that registry's codes to bytes. Finally it reads the JSON back
 * through a deserializer whose registry is rebuilt from those bytes.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.typemirrors.g5.EmptyStructuralTypeMirrorBlueprintProvider
import com.e1c.g5rt.types.G5PrimitiveType.Number
import com.e1c.g5rt.types.G5PrimitiveType.String
import java.io.ByteArrayOutputStream

/** The README's example, on the tests' database (whose public schema it empties first). */
fun main() {
    val layer = G5DataLayerFactory.create(connectionsManager)
    val v1 = listOf(view("Orders", field("Customer", String), field("Total", Number)))
    val v2 = listOf(view("Orders2", field("Customer", String), field("Sum", Number)))
    resetDb()
    // An empty fromSchema makes simpleMigrate create every v1 table.
    layer.simpleMigrate(testDb, emptyList(), v1)
    println("v1 created: ${tables()}")
    connectionsManager.getConnection(testDb).use { connection ->
        connection.prepareStatement("INSERT INTO \"Orders\" VALUES (?, ?)").use { insert ->
            for ((customer, total) in listOf("Ann" to 10, "Bob" to 25)) {
                insert.setString(1, customer)
                // The Total column is numeric, so the Int totals are sent as BigDecimal.
                insert.setBigDecimal(2, total.toBigDecimal())
                insert.executeUpdate()
            }
        }
    }
    // Keys are new names and values are old ones; a field key is prefixed with its view's name.
    layer.simpleMigrate(testDb, v1, v2, mapOf("Orders2" to "Orders", "Orders2.Sum" to "Total"))
    println("Migrated to v2: tableExists Orders2 = ${layer.tableExists(testDb, "Orders2")}")

    val facade = layer.createSerializationFacade(v2, setOf(String, Number), EmptyStructuralTypeMirrorBlueprintProvider)
    val registry = facade.createSerializationTypeMirrorRegistry()
    val json = ByteArrayOutputStream()
    // Each row is an array of column values in table order, Customer then Sum, ordered by the
    // first column.
    val rows = query("SELECT * FROM \"Orders2\" ORDER BY 1").map { it.toTypedArray() }
    facade.createJsonViewDataSerializer(registry).serialize(longName("Orders2"), rows.iterator(), json)
    println("Orders2 as JSON:\n$json")
    // The deserializer needs the same registry codes the serializer used, so they are saved here
    // and read back before deserializing.
    val codes = ByteArrayOutputStream().also(registry::serialize)
    facade.createJsonViewDataDeserializer(facade.createDeserializationTypeMirrorRegistry(codes.toByteArray().inputStream()))
        .createIterator(longName("Orders2"), json.toByteArray().inputStream())
        .forEach { println("Read back: ${it.toList()}") }
}
