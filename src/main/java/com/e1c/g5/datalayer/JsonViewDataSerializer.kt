/*
 * Writes the rows of one table view to a stream as JSON. serialize resolves the view and gathers
 * its per-field type mirror domains. It builds a bulk row serializer over the registry's type map
 * and the serialization registry, then feeds it the row iterator through a Jackson generator laid
 * out by RowDataPrettyPrinter.
 */
package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.serialization.JsonBulkRowIteratorSerializer
import com.e1c.g5.datalayer.serialization.RowDataPrettyPrinter
import com.e1c.g5.datalayer.serialization.SerializationTypeMirrorRegistry
import com.e1c.g5.datalayer.typemirrors.spi.ITypeMirrorRegistry
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.IViewProvider
import com.e1c.g5.internal.datalayer.getViewTableFieldTypeDomains
import com.e1c.g5rt.types.IG5Type
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import java.io.OutputStream

/**
 * Сериализатор данных о вида на основе json.
 */
class JsonViewDataSerializer(
    private val serializationTypeMirrorRegistry: SerializationTypeMirrorRegistry,
    private val typeMirrorRegistry: ITypeMirrorRegistry<IG5Type>,
    private val viewProvider: IViewProvider
) {
    /**
     * Сериализовать строки вида в выходящий поток.
     *
     * @param viewName Имя вида
     * @param dataIterator Итератор строк вида
     * @param stream Выходящий поток для записи сериализованных данных
     */
    fun serialize(
        viewName: LongName,
        dataIterator: Iterator<Array<Any?>>,
        stream: OutputStream
    ) {
        val view = viewProvider.getView(viewName)
        // Non-table views fail with IllegalArgumentException, and the check also smart-casts view
        // for the domain lookup.
        require(view is ITableView)

        val typeMirrorDomains = typeMirrorRegistry.getViewTableFieldTypeDomains(view)

        val bulkRowIteratorSerializer =
            JsonBulkRowIteratorSerializer(
                typeMirrorRegistry.typeMap,
                serializationTypeMirrorRegistry,
                true
            )

        // use closes the generator even if serialization throws, writing out its buffered output,
        // and with AUTO_CLOSE_TARGET disabled that close leaves the caller's stream open.
        JsonFactory().createGenerator(stream).use { jsonGenerator ->
            jsonGenerator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            jsonGenerator.prettyPrinter = RowDataPrettyPrinter()
            bulkRowIteratorSerializer.serialize(
                jsonGenerator,
                typeMirrorDomains,
                dataIterator
            )
        }
    }
}
