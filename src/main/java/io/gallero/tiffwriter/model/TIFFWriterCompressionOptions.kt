package io.gallero.tiffwriter.model

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Used when Writing a buffer of TIFF Image Data, see TIFFWriter.
 * These constants define which compressions algorithm will be used to store TIFF images.
 */
enum class TIFFWriterCompressionOptions(@JvmField val id: Int) {

    /**
     * Ids are TIFF Compression tag values.
     */
    COMPRESSION_NONE(1),            /* No compression */
    COMPRESSION_CCITTRLE(2),        /* CCITT GT3 1D */
    COMPRESSION_CCITTFAX3(3),       /* CCITT GT3 2D */
    /**
     * Aliases share ids 3 and 4 with the entries just above them.
     */
    COMPRESSION_CCITT_T4(3),        /* CCITT Group 3 fax encoding (alias for COMPRESSION_CCITTFAX3) */
    COMPRESSION_CCITTFAX4(4),       /* CCITT GT4 2D */
    COMPRESSION_CCITT_T6(4),        /* CCITT Group 4 fax encoding (alias for COMPRESSION_CCITTFAX4) */
    COMPRESSION_LZW(5),             /* Lempel-Ziv Welch */
    COMPRESSION_CCITTRLEW(32771),   /* CCITT RLE, word-aligned */
    COMPRESSION_PACKBITS(32773),    /* PackBits */
    COMPRESSION_DEFLATE(32946),     /* Deflate compression */
    COMPRESSION_ADOBE_DEFLATE(8);   /* Adobe Deflate compression */

    companion object {
        /** Falls back to COMPRESSION_NONE for unknown codes. */
        @JvmStatic
        fun getByCode(code: Int): TIFFWriterCompressionOptions {
            // Searches in declaration order, so codes 3 and 4 always resolve to
            // COMPRESSION_CCITTFAX3 and COMPRESSION_CCITTFAX4, never their aliases. Reordering
            // entries changes that.
            return entries.firstOrNull { it.id == code } ?: COMPRESSION_NONE
        }
    }
}
