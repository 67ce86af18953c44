package com.e1c.g5.datalayer

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.NameTranslatorWithUniquenessControl
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter
import java.io.OutputStream

/** Handles generation of view file names */
internal class ViewFileNameGenerator {
	companion object {
		const val TYPE_CODES_FILE_NAME = "_typecodes"
		const val VIEW_FILE_NAMES_FILE_NAME = "_viewfilenames"
		const val JSON_FILE_EXTENSION = ".json"

		private const val MAX_FILE_NAME_LENGTH = 100
		private const val DEFAULT_VIEW_DATA_FILE_NAME = "viewdata"
	}

	/**
	 * The two service file names are reserved, so no view can be given a file name that clashes
	 * with the type codes file or the file names map.
	 */
	private val nameTranslator = NameTranslatorWithUniquenessControl(
		MAX_FILE_NAME_LENGTH,
		listOf(TYPE_CODES_FILE_NAME, VIEW_FILE_NAMES_FILE_NAME),
		false,
	)

	/**
	 * Insertion order is kept, so the serialized map lists views in the order their names were
	 * first requested.
	 */
	private val names = LinkedHashMap<LongName, String>()

	/**
	 * Returns the file name of the view data file for the given view.
	 *
	 * @return the file name (without extension).
	 */
	fun getViewFileName(viewName: LongName): String {
		// Each view is translated only once, so repeated calls return the same file name.
		return names.getOrPut(viewName) { generateName(viewName) }
	}

	/**
	 * Writes file names map into JSON.
	 */
	fun serializeNames(stream: OutputStream) {
		// The generator is closed here, but with AUTO_CLOSE_TARGET disabled the caller's stream
		// stays open.
		JsonFactory().createGenerator(stream).use { gen ->
			gen.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
			gen.prettyPrinter = FileNamesPrettyPrinter

			gen.writeStartObject()
			for ((viewName, fileName) in names) {
				gen.writeFieldName(viewName.fullName)
				gen.writeString(fileName)
			}
			gen.writeEndObject()
		}
	}

	private fun generateName(viewName: LongName): String {
		return nameTranslator.translate(viewName, DEFAULT_VIEW_DATA_FILE_NAME)
	}

	// Special pretty printer to place each key-value pair on its own line
	private object FileNamesPrettyPrinter : MinimalPrettyPrinter(" ") {
		/**
		 * A newline follows each comma, so every entry after the first starts on its own line.
		 */
		override fun writeObjectEntrySeparator(g: JsonGenerator?) {
			super.writeObjectEntrySeparator(g)
			g?.writeRaw('\n')
		}
	}
}
