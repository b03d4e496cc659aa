package io.gallero.tiffwriter.model

import kotlin.jvm.JvmField

data class TIFFWriterParameters (
    @JvmField val binarizeFilter: Int,
    @JvmField val dpi: Int,
    @JvmField val compression: TIFFWriterCompressionOptions,
    @JvmField val userDefinedFields: ArrayList<TIFFWriterUserDefinedField>,
)
