package io.gallero.tiffwriter;

import android.graphics.Bitmap;
import android.util.Log;

import io.gallero.tiffwriter.model.TIFFWriterParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * TIFF Writer
 * <p>
 * This class is used to create and write TIFF files from images.
 * Writing is done by native methods.
 */
public class TIFFWriter {
    static {
        System.loadLibrary("tiffwriter");
    }

    /**
     * Static native entry point. A call throws UnsatisfiedLinkError unless the library
     * implementing it has been loaded. Success or failure comes back only as this boolean, which
     * every caller returns unchanged.
     */
    private static native boolean writeTIFF(Bitmap[] bitmaps,
                                            String resultFileName,
                                            TIFFWriterParameters parameters);

    /**
     * Path-based variant of the native write. The Java side hands over only path strings and never
     * decodes the images itself.
     */
    private static native boolean writeTIFFFromFilePaths(String[] imagePaths, String resultFileName, TIFFWriterParameters parameters);

    /**
     * Main functions
     */

    /**
     * Writes given images into TIFF file using given Writer Parameters.
     *
     * @param images     Bitmap array with images to write.
     * @param destFile   Output TIFF file.
     * @param parameters TIFF Writer Parameters.
     * @return True if the image file has been written successfully, false otherwise.
     */
    public boolean writeTIFFFromImages(final Bitmap[] images,
                                       final File destFile,
                                       final TIFFWriterParameters parameters) {
        // destFile.getPath() runs before the native call, so a null destFile throws
        // NullPointerException here instead of producing false.
        boolean result = writeTIFF(images, destFile.getPath(), parameters);
        if (result) {
            // Logging is the only reaction to the result. Nothing here retries or removes a
            // partially written destFile on failure.
            Log.d("TIFFWriter", String.format("TIFF file saved: %s", destFile.getPath()));
        } else {
            Log.d("TIFFWriter", "TIFF file save failed.");
        }
        return result;
    }

    /**
     * Writes given images from files into one TIFF file using given Writer Parameters.
     *
     * @param imageFiles List of image files to write.
     * @param destFile   Output TIFF file.
     * @param parameters TIFF Writer Parameters.
     * @return True if the image file has been written successfully, false otherwise.
     */
    public boolean writeTIFFFromFiles(final List<File> imageFiles,
                                      final File destFile,
                                      final TIFFWriterParameters parameters) {
        // Paths are collected in the list's iteration order, and the native side receives them in
        // that order. A null list, or a null element, throws NullPointerException inside this
        // loop.
        List<String> imagePaths = new ArrayList<>();
        for (File file : imageFiles) {
            imagePaths.add(file.getPath());
        }

        // The array is presized to the list, so toArray fills it rather than allocating another.
        // An empty list reaches the native call as a zero-length array.
        boolean result = writeTIFFFromFilePaths(imagePaths.toArray(new String[imagePaths.size()]), destFile.getPath(), parameters);
        if (result) {
            Log.d("TIFFWriter", String.format("TIFF file saved: %s", destFile.getPath()));
        } else {
            Log.d("TIFFWriter", "TIFF file save failed.");
        }
        return result;
    }

    /**
     * Deprecated Functions
     */

    /**
     * Saves given single page Image into an TIFF file with default image parameters.
     *
     * @param image    Bitmap object to write.
     * @param destFile Output TIFF file.
     * @return True if the image file has been written successfully, false otherwise.
     */
    @Deprecated
    public boolean writeSinglePageTIFFFromBitmap(Bitmap image, final File destFile) {
        // The single bitmap is wrapped in a one-element array so the multi-image native call can
        // write it. This uses the general default preset.
        boolean result = writeTIFF(new Bitmap[]{image}, destFile.getPath(), TIFFWriterParameters.defaultParameters());
        if (result) {
            Log.d("TIFFWriter", String.format("TIFF file saved: %s", destFile.getPath()));
        } else {
            Log.d("TIFFWriter", "TIFF file save failed.");
        }
        return result;
    }

    /**
     * Same as writeSinglePageTIFFFromBitmap except that it uses the binary-image parameter preset.
     */
    @Deprecated
    public boolean writeBinarizedSinglePageTIFFFromBitmap(Bitmap image, final File destFile) {
        boolean result = writeTIFF(new Bitmap[]{image}, destFile.getPath(), TIFFWriterParameters.defaultParametersForBinaryImages());
        if (result) {
            Log.d("TIFFWriter", String.format("TIFF file saved: %s", destFile.getPath()));
        } else {
            Log.d("TIFFWriter", "TIFF file save failed.");
        }
        return result;
    }

    /**
     * Saves given single page Image into an TIFF file with default image parameters.
     *
     * @param imageFile    Input image, from which TIFF file will be created.
     * @param destFile Output TIFF file.
     * @return True if the image file has been written successfully, false otherwise.
     */
    @Deprecated
    public boolean writeSinglePageTIFFFromFile(File imageFile, final File destFile) {
        // The single file is wrapped in a one-element path array. This uses the general default
        // preset.
        boolean result = writeTIFFFromFilePaths(new String[]{imageFile.getPath()}, destFile.getPath(), TIFFWriterParameters.defaultParameters());
        if (result) {
            Log.d("TIFFWriter", String.format("TIFF file saved: %s", destFile.getPath()));
        } else {
            Log.d("TIFFWriter", "TIFF file save failed.");
        }
        return result;
    }

    /**
     * Same as writeSinglePageTIFFFromFile except that it uses the binary-image parameter preset.
     */
    @Deprecated
    public boolean writeBinarizedSinglePageTIFFFromFile(File imageFile, final File destFile) {
        boolean result = writeTIFFFromFilePaths(new String[]{imageFile.getPath()}, destFile.getPath(), TIFFWriterParameters.defaultParametersForBinaryImages());
        if (result) {
            Log.d("TIFFWriter", String.format("TIFF file saved: %s", destFile.getPath()));
        } else {
            Log.d("TIFFWriter", "TIFF file save failed.");
        }
        return result;
    }

    /**
     * Saves given in the list of Bitmap images into ONE MULTI PAGE TIFF file with default image parameters.
     *
     * @param images   Input images.
     * @param destFile Output TIFF file.
     * @return True if the file has been written successfully, false otherwise.
     */
    @Deprecated
    public boolean writeMultiPageTIFFFromBitmapList(final List<Bitmap> images,
                                                    final File destFile) {
        // The list's element order becomes the array order handed to the native writer. A null
        // list throws NullPointerException before any write.
        boolean result = writeTIFF(
                images.toArray(new Bitmap[images.size()]),
                destFile.getPath(),
                TIFFWriterParameters.defaultParameters());
        if (result) {
            Log.d("TIFFWriter", String.format("TIFF file saved: %s", destFile.getPath()));
        } else {
            Log.d("TIFFWriter", "TIFF file save failed.");
        }
        return result;
    }

    /**
     * Identical to writeMultiPageTIFFFromBitmapList except for the binary-image parameter preset.
     */
    @Deprecated
    public boolean writeBinarizedMultiPageTIFFFromBitmapList(final List<Bitmap> images,
                                                             final File destFile) {
        boolean result = writeTIFF(
                images.toArray(new Bitmap[images.size()]),
                destFile.getPath(),
                TIFFWriterParameters.defaultParametersForBinaryImages());
        if (result) {
            Log.d("TIFFWriter", String.format("TIFF file saved: %s", destFile.getPath()));
        } else {
            Log.d("TIFFWriter", "TIFF file save failed.");
        }
        return result;
    }

    /**
     * Saves given in the list of Image files into ONE MULTI PAGE TIFF file with default image parameters.
     *
     * @param imageFiles Input image files.
     * @param destFile   Output TIFF file.
     * @return True if the file has been written successfully, false otherwise.
     */
    @Deprecated
    public boolean writeMultiPageTIFFFromFileList(final List<File> imageFiles,
                                                  final File destFile) {
        List<String> imagePaths = new ArrayList<>();
        for (File file : imageFiles) {
            imagePaths.add(file.getPath());
        }

        boolean result = writeTIFFFromFilePaths(imagePaths.toArray(new String[imagePaths.size()]), destFile.getPath(), TIFFWriterParameters.defaultParameters());
        if (result) {
            Log.d("TIFFWriter", String.format("TIFF file saved: %s", destFile.getPath()));
        } else {
            Log.d("TIFFWriter", "TIFF file save failed.");
        }
        return result;
    }

    /**
     * Identical to writeMultiPageTIFFFromFileList except for the binary-image parameter preset.
     */
    @Deprecated
    public boolean writeBinarizedMultiPageTIFFFromFileList(final List<File> imageFiles,
                                                           final File destFile) {
        List<String> imagePaths = new ArrayList<>();
        for (File file : imageFiles) {
            imagePaths.add(file.getPath());
        }

        boolean result = writeTIFFFromFilePaths(imagePaths.toArray(new String[imagePaths.size()]), destFile.getPath(), TIFFWriterParameters.defaultParametersForBinaryImages());
        if (result) {
            Log.d("TIFFWriter", String.format("TIFF file saved: %s", destFile.getPath()));
        } else {
            Log.d("TIFFWriter", "TIFF file save failed.");
        }
        return result;
    }
}
