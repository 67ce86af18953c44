/*
 * Checks the serialization facade that the data layer factory builds over one "Orders" view and
 * three primitive types. It covers a JSON round trip of view rows, the rejection of bad rows and
 * view names, the file names made for views and their saved list, and the dependencies given to
 * the SQLite deserializer. In the round trip the rows are written first, the serialization
 * registry then writes its type codes, and a deserialization registry built from those code bytes
 * reads the rows back.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.EmptyStructuralValueFactoryProvider
import com.e1c.g5.datalayer.typemirrors.g5.EmptyStructuralTypeMirrorBlueprintProvider
import com.e1c.g5rt.types.G5PrimitiveType.Boolean
import com.e1c.g5rt.types.G5PrimitiveType.Number
import com.e1c.g5rt.types.G5PrimitiveType.String
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigDecimal

class SerializationTest {
    /**
     * "Value" takes both String and Number, so it is the one field with more than one type, and
     * the rows give it one value of each.
     */
    private val orders = view("Orders", field("Customer", String), field("Sum", Number), field("Paid", Boolean), field("Value", String, Number))
    private val values = EmptyStructuralValueFactoryProvider()
    private val facade = G5DataLayerFactory.create(connectionsManager, additionalStructuralValueFactoryProvider = values)
        .createSerializationFacade(listOf(orders), setOf(String, Number, Boolean), EmptyStructuralTypeMirrorBlueprintProvider)
    /**
     * The three rows cover each type, a null in every field and a number of scale 2: BigDecimal
     * equality counts scale, so "1.50" must come back as 1.50, not as 1.5.
     */
    private val rows = listOf(
        arrayOf<Any?>("Ann", BigDecimal("1.50"), true, "x"),
        arrayOf<Any?>(null, BigDecimal.TEN, false, BigDecimal("2")),
        arrayOf<Any?>("Bob", null, null, null),
    )

    @Test
    fun `rows written to JSON come back in order and the streams stay open`() {
        val registry = facade.createSerializationTypeMirrorRegistry()
        // ByteArrayOutputStream.close does nothing anyway; the override only records whether the
        // serializer closed the caller's stream.
        val data = object : ByteArrayOutputStream() {
            var closed = false
            override fun close() { closed = true }
        }
        facade.createJsonViewDataSerializer(registry).serialize(longName("Orders"), rows.iterator(), data)
        // The codes are written only after the rows, from the same registry the serializer used.
        val codes = ByteArrayOutputStream().also(registry::serialize)
        // String.lines splits at each line break, so three rows give three lines only if each row
        // sits on a line of its own and no line break follows the last one.
        assertEquals(rows.size, data.toString().lines().size)

        val input = object : ByteArrayInputStream(data.toByteArray()) {
            var closed = false
            override fun close() { closed = true }
        }
        val deserializer = facade.createJsonViewDataDeserializer(facade.createDeserializationTypeMirrorRegistry(codes.toByteArray().inputStream()))
        // Arrays compare by identity, so both sides are turned into lists before the comparison.
        val back = deserializer.createIterator(longName("Orders"), input).asSequence().map { it.toList() }.toList()
        assertEquals(rows.map { it.toList() }, back)
        assertFalse(data.closed || input.closed)
    }

    @Test
    fun `an unknown view, a row of the wrong length and a value of no type of its field fail`() {
        val serializer = facade.createJsonViewDataSerializer(facade.createSerializationTypeMirrorRegistry())
        val out = ByteArrayOutputStream()
        // An unknown view must fail before any byte reaches the stream.
        assertThrows<IllegalArgumentException> { serializer.serialize(longName("Nope"), rows.iterator(), out) }
        assertEquals(0, out.size())
        // One value is given for the four fields of Orders.
        assertThrows<IllegalArgumentException> { serializer.serialize(longName("Orders"), listOf(arrayOf<Any?>("Ann")).iterator(), out) }
        assertThrows<IllegalArgumentException> {
            // "1" is a String, but Sum takes only Number.
            serializer.serialize(longName("Orders"), listOf(arrayOf<Any?>("Ann", "1", true, null)).iterator(), out)
        }
    }

    @Test
    fun `view file names are read back as written`() {
        val generator = ViewFileNameGenerator()
        // The names include two that differ only in case, one spelled like a reserved name, one
        // with a slash, one of 150 characters and one with a namespace.
        val names = listOf("Orders", "orders", "_typecodes", "a/b", "x".repeat(150), "Sales.Orders").map(LongName::fromString)
        val fileNames = names.map(generator::getViewFileName)
        // Asking again for the same name must give the same file name.
        assertEquals(fileNames[0], generator.getViewFileName(longName("Orders")))
        // Java's \w covers only ASCII letters, digits and underscore. Each file name must
        // therefore have 1 to 100 such characters or hyphens, and it must never equal a reserved
        // name.
        assertTrue(fileNames.all { it.matches(Regex("[\\w-]{1,100}")) && it != "_typecodes" && it != "_viewfilenames" })
        // "Orders" and "orders" must still give different file names when case is ignored.
        assertEquals(fileNames.size, fileNames.map { it.lowercase() }.toSet().size)

        val out = ByteArrayOutputStream().also(generator::serializeNames)
        // The pairs read back must follow the written order, pair by pair.
        assertEquals(names.zip(fileNames), facade.deserializeViewFileNames(out.toByteArray().inputStream()).toList())
        assertEquals(emptyMap<LongName, kotlin.String>(), facade.deserializeViewFileNames("{}".byteInputStream()))
        // A top-level array, a non-string value and an unclosed string must each be refused.
        listOf("[]", """{"a": 1}""", """{"a": "b"""").forEach {
            assertThrows<Exception> { facade.deserializeViewFileNames(it.byteInputStream()) }
        }
    }

    @Test
    fun `SQLite deserializer dependencies are the facade's own`() {
        val dependencies = facade.getSqLiteViewDataDeserializerDependencies()
        // The provider must hand back the very view the facade was made with, not an equal copy.
        assertSame(orders, dependencies.viewProvider.getView(longName("Orders")))
        assertEquals(setOf(String, Number, Boolean), dependencies.typeMirrorRegistry.typeMap.keys)
        // The converter must equal one built from the returned registry and the value factory
        // provider given to the factory.
        assertEquals(BaseValueConverter(dependencies.typeMirrorRegistry, values), dependencies.baseValueConverter)
    }
}
