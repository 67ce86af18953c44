/*
 * Builds the serializers, deserializers and type-mirror registries for view data, wiring each one
 * with the type-mirror registry and view provider given at construction. For output, a
 * serialization registry is made first and then passed to the JSON serializer. For input, a
 * deserialization registry is read from a stream first and then passed to the JSON deserializer.
 * View file names are read from their own JSON object.
 */
package com.e1c.g5.internal.datalayer

import com.e1c.g5.datalayer.IViewSerializationFacade
import com.e1c.g5.datalayer.JsonViewDataDeserializer
import com.e1c.g5.datalayer.JsonViewDataSerializer
import com.e1c.g5.datalayer.SqLiteViewDataDeserializerDependencies
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.serialization.DeserializationTypeMirrorRegistry
import com.e1c.g5.datalayer.serialization.SerializationTypeMirrorRegistry
import com.e1c.g5.datalayer.serialization.checkCurrentToken
import com.e1c.g5.datalayer.serialization.checkNextToken
import com.e1c.g5.datalayer.serialization.deserializeTypeMirrorCodes
import com.e1c.g5.datalayer.serialization.getString
import com.e1c.g5.datalayer.serialization.readString
import com.e1c.g5.datalayer.typemirrors.BaseValueConverter
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistryWithAllTypes
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5rt.types.IG5Type
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.io.InputStream

internal class ViewSerializationFacade(
    private val typeMirrorRegistry: ITypeMirrorRegistryWithAllTypes<IG5Type>,
    private val viewProvider: IViewProvider,
    private val baseValueConverter: BaseValueConverter<IG5Type>,
) : IViewSerializationFacade {

    override fun createSerializationTypeMirrorRegistry(): SerializationTypeMirrorRegistry = SerializationTypeMirrorRegistry(
        typeMirrorRegistry.getAllTypeMirrors()
    )

    override fun createJsonViewDataSerializer(
        serializationRegistry: SerializationTypeMirrorRegistry
    ): JsonViewDataSerializer = JsonViewDataSerializer(serializationRegistry, typeMirrorRegistry, viewProvider)

    override fun createDeserializationTypeMirrorRegistry(stream: InputStream): DeserializationTypeMirrorRegistry = JsonFactory().run {
        createParser(stream).use { parser ->
            parser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE)
            // Type codes read from the stream are paired with the full type map of the shared
            // registry.
            DeserializationTypeMirrorRegistry(
                typeMirrorRegistry.typeMap,
                deserializeTypeMirrorCodes(parser, typeMirrorRegistry)
            )
        }
    }

    override fun deserializeViewFileNames(stream: InputStream): Map<LongName, String> = JsonFactory().run {
        createParser(stream).use { parser ->
            parser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE)

            parser.checkNextToken(JsonToken.START_OBJECT)

            // LinkedHashMap keeps entries in the order the fields appear; a repeated view name
            // replaces the earlier file name but keeps its first position.
            LinkedHashMap<LongName, String>().apply {
                // Each field name becomes a LongName, paired with the string value after it; an
                // empty object gives an empty map.
                while (parser.nextToken() === JsonToken.FIELD_NAME) {
                    val viewName = LongName.fromString(parser.getString())
                    val fileName = parser.readString()
                    put(viewName, fileName)
                }
            }.also {
                // The loop stops at the first token that is not a field name, and that token must
                // be the end of the object to pass this check.
                parser.checkCurrentToken(JsonToken.END_OBJECT)
            }
        }
    }

    override fun createJsonViewDataDeserializer(
        deserializationTypeMirrorRegistry: DeserializationTypeMirrorRegistry
    ): JsonViewDataDeserializer = JsonViewDataDeserializer(
        deserializationTypeMirrorRegistry,
        typeMirrorRegistry,
        viewProvider,
    )

    /**
     * The SQLite path also gets the base value converter, and this is the only method that uses
     * it.
     */
    override fun getSqLiteViewDataDeserializerDependencies() = SqLiteViewDataDeserializerDependencies(
        typeMirrorRegistry,
        viewProvider,
        baseValueConverter
    )
}
