package io.gallero.tiffwriter.model

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Determines defined field type, see TIFFWriterUserDefinedField
 */
enum class TIFFWriterUserDefinedFieldType(@JvmField val id: Int) {

    NumericInteger(0),

    NumericDouble(1),

    String(2);

    companion object {
        /** Falls back to NumericInteger for unknown codes. */
        @JvmStatic
        fun getByCode(code: Int): TIFFWriterUserDefinedFieldType {
            // Ids are distinct, so every entry round-trips through getByCode regardless of
            // declaration order.
            return entries.firstOrNull { it.id == code } ?: NumericInteger
        }
    }
}
