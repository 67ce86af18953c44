// Stand-in for the outside serialization library: view rows and type codes in JSON.
package com.e1c.g5.datalayer.serialization

import com.e1c.g5.datalayer.typemirrors.TypeMirror
import com.e1c.g5.datalayer.typemirrors.TypeMirrorDomain
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistryWithAllTypes
import com.e1c.g5rt.types.G5PrimitiveType
import com.e1c.g5rt.types.IG5Type
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter
import java.io.OutputStream
import java.math.BigDecimal

class SerializationTypeMirrorRegistry(allMirrors: Collection<TypeMirror>) {
    private val codes = allMirrors.withIndex().associate { it.value to it.index }

    fun getCode(mirror: TypeMirror) = codes.getValue(mirror)

    /** Writes code to type name in one JSON object. */
    fun serialize(stream: OutputStream) {
        JsonFactory().createGenerator(stream).use { generator ->
            generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            generator.writeStartObject()
            codes.forEach { (mirror, code) -> generator.writeStringField(code.toString(), mirror.type.name) }
            generator.writeEndObject()
        }
    }
}

fun deserializeTypeMirrorCodes(parser: JsonParser, registry: ITypeMirrorRegistryWithAllTypes<IG5Type>): Map<Int, IG5Type> {
    val types = registry.getAllTypeMirrors().associate { it.type.name to it.type }
    parser.checkNextToken(JsonToken.START_OBJECT)
    val codes = HashMap<Int, IG5Type>()
    while (parser.nextToken() == JsonToken.FIELD_NAME) {
        val code = parser.getString().toInt()
        val name = parser.readString()
        codes[code] = types[name] ?: throw JsonParseException(parser, "Unknown type $name")
    }
    parser.checkCurrentToken(JsonToken.END_OBJECT)
    return codes
}

class DeserializationTypeMirrorRegistry(
    private val typeMap: Map<IG5Type, TypeMirror>,
    private val codes: Map<Int, IG5Type>,
) {
    fun getTypeMirror(code: Int): TypeMirror =
        codes[code]?.let(typeMap::get) ?: throw IllegalArgumentException("Unknown type code $code")
}

/**
 * Writes each row as a JSON array of its values: a one-type domain's value as its JSON value, a
 * composite domain's as [code, value]. With [inArray] the rows stand in one JSON array.
 */
class JsonBulkRowIteratorSerializer(
    typeMap: Map<IG5Type, TypeMirror>,
    private val registry: SerializationTypeMirrorRegistry,
    private val inArray: Boolean,
) {
    fun serialize(generator: JsonGenerator, domains: List<TypeMirrorDomain>, rows: Iterator<Array<Any?>>) {
        if (inArray) generator.writeStartArray()
        for (row in rows) {
            require(row.size == domains.size) { "A row of ${row.size} values for ${domains.size} fields" }
            generator.writeStartArray()
            row.forEachIndexed { i, value -> writeValue(generator, domains[i].mirrors, value) }
            generator.writeEndArray()
        }
        if (inArray) generator.writeEndArray()
    }

    private fun writeValue(generator: JsonGenerator, mirrors: List<TypeMirror>, value: Any?) {
        if (value == null) return generator.writeNull()
        val mirror = mirrors.find { (it.type as? G5PrimitiveType)?.valueClass?.isInstance(value) == true }
            ?: throw IllegalArgumentException("$value fits no type of ${mirrors.map { it.type.name }}")
        if (mirrors.size > 1) {
            generator.writeStartArray()
            generator.writeNumber(registry.getCode(mirror))
        }
        when (value) {
            is BigDecimal -> generator.writeNumber(value)
            is Boolean -> generator.writeBoolean(value)
            else -> generator.writeString(value as String)
        }
        if (mirrors.size > 1) generator.writeEndArray()
    }
}

/** Reads lazily what [JsonBulkRowIteratorSerializer] wrote with the same [inArray]. */
class JsonBulkRowIteratorDeserializer(
    typeMap: Map<IG5Type, TypeMirror>,
    private val registry: DeserializationTypeMirrorRegistry,
    private val inArray: Boolean,
) {
    fun createIterator(parser: JsonParser, domains: List<TypeMirrorDomain>): Iterator<Array<Any?>> {
        if (inArray) parser.checkNextToken(JsonToken.START_ARRAY)
        return object : Iterator<Array<Any?>> {
            private var peeked = false

            override fun hasNext(): Boolean {
                if (!peeked) parser.nextToken()
                peeked = true
                return when (parser.currentToken()) {
                    JsonToken.START_ARRAY -> true
                    (if (inArray) JsonToken.END_ARRAY else null) -> false
                    else -> throw JsonParseException(parser, "Expected a row, found ${parser.currentToken()}")
                }
            }

            override fun next(): Array<Any?> {
                if (!hasNext()) throw NoSuchElementException()
                peeked = false
                return Array(domains.size) { readValue(parser, domains[it].mirrors) }
                    .also { parser.checkNextToken(JsonToken.END_ARRAY) }
            }
        }
    }

    private fun readValue(parser: JsonParser, mirrors: List<TypeMirror>): Any? {
        if (parser.nextToken() == JsonToken.VALUE_NULL) return null
        val mirror = if (mirrors.size > 1) {
            parser.checkCurrentToken(JsonToken.START_ARRAY)
            parser.checkNextToken(JsonToken.VALUE_NUMBER_INT)
            registry.getTypeMirror(parser.intValue).also { parser.nextToken() }
        } else {
            mirrors.single()
        }
        val value: Any = when (mirror.type) {
            G5PrimitiveType.Number -> parser.decimalValue
            G5PrimitiveType.Boolean -> parser.booleanValue
            else -> parser.checkCurrentToken(JsonToken.VALUE_STRING).let { parser.text }
        }
        if (mirrors.size > 1) parser.checkNextToken(JsonToken.END_ARRAY)
        return value
    }
}

/** Puts each row on a line of its own. */
class RowDataPrettyPrinter : MinimalPrettyPrinter("\n") {
    override fun writeArrayValueSeparator(g: JsonGenerator) {
        super.writeArrayValueSeparator(g)
        if (g.outputContext.parent.inRoot()) g.writeRaw('\n')
    }
}

fun JsonParser.checkCurrentToken(expected: JsonToken) {
    if (currentToken() != expected) throw JsonParseException(this, "Expected $expected, found ${currentToken()}")
}

fun JsonParser.checkNextToken(expected: JsonToken) {
    nextToken()
    checkCurrentToken(expected)
}

fun JsonParser.getString(): String = text

fun JsonParser.readString(): String {
    checkNextToken(JsonToken.VALUE_STRING)
    return text
}
