/*
 * Reads the rows of one table view back from JSON. createIterator resolves the view and collects
 * its per-field type mirror domains. It then builds a bulk row deserializer over the registry's
 * type map and the deserialization registry, and returns that deserializer's iterator over a
 * Jackson parser reading the stream.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.serialization.DeserializationTypeMirrorRegistry
import com.e1c.g5.datalayer.serialization.JsonBulkRowIteratorDeserializer
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.internal.datalayer.getViewTableFieldTypeDomains
import com.e1c.g5rt.types.IG5Type
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParser
import java.io.BufferedInputStream
import java.io.InputStream

/**
 * Десериализатор данных о вида на основе json.
 */
class JsonViewDataDeserializer(
    private val deserializationTypeMirrorRegistry: DeserializationTypeMirrorRegistry,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val viewProvider: IViewProvider
) {
    /**
     * Вернуть итератор для чтения строк данных вида.
     *
     * @param viewName Имя вида
     * @param stream Входящий поток для чтения данных
     * @return Итератор данных о строках вида
     */
    fun createIterator(viewName: LongName, stream: InputStream): Iterator<Array<Any?>> {
        val view = viewProvider.getView(viewName)
        // Fails with IllegalArgumentException for views that are not tables, and smart-casts view
        // so the field domains below can be taken from it.
        require(view is ITableView)

        val typeMirrorDomains = typeMirrorRegistry.getViewTableFieldTypeDomains(view)

        val bulkRowIteratorDeserializer = JsonBulkRowIteratorDeserializer(
            typeMirrorRegistry.typeMap,
            deserializationTypeMirrorRegistry,
            true
        )

        val jsonParser = JsonFactory().createParser(BufferedInputStream(stream))
        // With this feature off, closing the parser or reaching the end of input does not close
        // the buffered wrapper or the caller's stream.
        jsonParser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE)

        return DeserializationIterator(bulkRowIteratorDeserializer.createIterator(jsonParser, typeMirrorDomains), stream)
    }

    /**
     * Passes hasNext and next straight through to the wrapped iterator.
     */
    private class DeserializationIterator(
        private val iterator: Iterator<Array<Any?>>,
        private val stream: InputStream
    ) : Iterator<Array<Any?>> {
        override fun hasNext(): Boolean {
            return iterator.hasNext()
        }

        override fun next(): Array<Any?> {
            return iterator.next()
        }
    }
}
