package io.gallero.tiffwriter.model

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

data class TIFFWriterParameters (
    @JvmField val binarizeFilter: Int,
    @JvmField val dpi: Int,
    @JvmField val compression: TIFFWriterCompressionOptions,
    @JvmField val userDefinedFields: ArrayList<TIFFWriterUserDefinedField>,
) {
    companion object {
        /** A colour page (binarizeFilter 0) at 300 dpi, LZW-compressed. */
        @JvmStatic
        fun defaultParameters() =
            TIFFWriterParameters(0, 300, TIFFWriterCompressionOptions.COMPRESSION_LZW, arrayListOf())

        /** A 1-bit page (luminance threshold 128) at 300 dpi, CCITT Group 4-compressed. */
        @JvmStatic
        fun defaultParametersForBinaryImages() =
            TIFFWriterParameters(128, 300, TIFFWriterCompressionOptions.COMPRESSION_CCITTFAX4, arrayListOf())
    }
}
