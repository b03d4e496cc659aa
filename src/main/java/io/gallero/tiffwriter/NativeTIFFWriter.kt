/*
 * Wraps a native TIFF encoder. Each instance creates one native object whose handle lives in
 * nativePtr. Every public method turns Files into path strings and passes them, with that handle
 * and the parameters, to a matching external function. The result is a Boolean when writing to a
 * target file, or a nullable ByteArray when encoding to memory. finalize releases the native
 * object.
 */
package io.gallero.tiffwriter

import android.graphics.Bitmap

import io.gallero.tiffwriter.model.TIFFWriterParameters

import java.io.File

class NativeTIFFWriter {
    companion object {
        /**
         * The library must load before ctor runs for the first instance, and this block runs when
         * the class is initialized.
         */
        init {
            System.loadLibrary("tiffwriter")
        }
    }

    /**
     * This handle is set once at construction, passed to every external call and released in
     * finalize.
     */
    @JvmField
    val nativePtr = ctor()

    private external fun ctor(): Long
    private external fun dtor(nativePtr: Long)

    private external fun writeTIFF(
        nativePtr: Long,
        bitmaps: Array<Bitmap>,
        targetFilePath: String,
        parameters: TIFFWriterParameters
    ): Boolean

    private external fun writeTIFFToBuffer(
        nativePtr: Long,
        bitmaps: Array<Bitmap>,
        parameters: TIFFWriterParameters
    ): ByteArray?

    private external fun writeTIFFFromFilePaths(
        nativePtr: Long,
        sourceFilePaths: Array<String>,
        targetFilePath: String,
        parameters: TIFFWriterParameters
    ): Boolean

    private external fun writeTIFFFromFilePathsToBuffer(
        nativePtr: Long,
        sourceFilePaths: Array<String>,
        parameters: TIFFWriterParameters
    ): ByteArray?

    fun writeTIFFFromImages(
        images: Array<Bitmap>,
        targetFile: File,
        parameters: TIFFWriterParameters
    ): Boolean {
        return writeTIFF(nativePtr, images, targetFile.path, parameters)
    }

    fun writeTIFFFromImages(
        images: Array<Bitmap>,
        parameters: TIFFWriterParameters,
    ): ByteArray? {
        return writeTIFFToBuffer(nativePtr, images, parameters)
    }

    fun writeTIFFFromFiles(
        sourceFiles: List<File>,
        targetFile: File,
        parameters: TIFFWriterParameters
    ): Boolean {
        // The array keeps the list order, and an empty list yields an empty array.
        val filePaths = sourceFiles.map { it.path }.toTypedArray()
        return writeTIFFFromFilePaths(nativePtr, filePaths, targetFile.path, parameters)
    }

    fun writeTIFFFromFiles(
        sourceFiles: List<File>,
        parameters: TIFFWriterParameters,
    ): ByteArray? {
        val filePaths = sourceFiles.map { it.path }.toTypedArray()
        return writeTIFFFromFilePathsToBuffer(nativePtr, filePaths, parameters)
    }

    /**
     * dtor runs when the garbage collector finalizes this object, not at any fixed point in the
     * program.
     */
    fun finalize() {
        dtor(nativePtr)
    }
}
