package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.serialization.DeserializationTypeMirrorRegistry
import com.e1c.g5.datalayer.serialization.SerializationTypeMirrorRegistry
import java.io.InputStream

/**
 * Registries produced here must be paired with the matching serializer or deserializer.
 * Serialization uses SerializationTypeMirrorRegistry and deserialization uses
 * DeserializationTypeMirrorRegistry, which is read from a stream.
 */
interface IViewSerializationFacade {
    /**
     * Выполнить процесс регистрации данных о типах для сериализации данных.
     */
    fun createSerializationTypeMirrorRegistry(): SerializationTypeMirrorRegistry

    /**
     * Создать сериализатор данных вида на основе json.
     */
    fun createJsonViewDataSerializer(
        serializationRegistry: SerializationTypeMirrorRegistry
    ): JsonViewDataSerializer

    /**
     * Создать реестр данных о типах для процесса десериализации.
     */
    fun createDeserializationTypeMirrorRegistry(
        stream: InputStream
    ): DeserializationTypeMirrorRegistry

    /**
     * Reads a map from each view's LongName to a file name from the stream.
     */
    fun deserializeViewFileNames(
        stream: InputStream
    ): Map<LongName, String>

    /**
     * Создать десериализатор данных вида на основе json.
     */
    fun createJsonViewDataDeserializer(
        deserializationTypeMirrorRegistry: DeserializationTypeMirrorRegistry
    ): JsonViewDataDeserializer

    /**
     * Returns the dependencies a SQLite-based view data deserializer needs, instead of a ready
     * deserializer.
     */
    fun getSqLiteViewDataDeserializerDependencies(): SqLiteViewDataDeserializerDependencies
}
