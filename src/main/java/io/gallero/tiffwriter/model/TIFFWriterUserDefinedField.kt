package io.gallero.tiffwriter.model

import kotlin.jvm.JvmField

/**
 * User defined fields that will be written as TAGs
 */
data class TIFFWriterUserDefinedField (

    @JvmField val fieldName: String,

    @JvmField val fieldTag: Int,

    /** Data type of the field */
    @JvmField val fieldType: TIFFWriterUserDefinedFieldType,

    @JvmField val intValue: Int?,

    @JvmField val doubleValue: Double?,

    @JvmField val stringValue: String?,
)
