/*
 * Tests NativeTIFFWriter and TIFFWriter under Robolectric by building Android bitmaps, writing
 * them (or PNG/JPEG files encoded from them) into TIFF, and parsing the result back with the
 * javax.imageio TIFF reader. The checks cover page count, size, pixels and tags. The helpers form
 * one path: bitmap paints a two-colour image, image encodes it into the temporary folder, and
 * reader, pages and directory decode the file or byte output. Each test gets a fresh folder and
 * shares the two writer instances and the default parameters.
 */
package io.gallero.tiffwriter;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import io.gallero.tiffwriter.model.TIFFWriterCompressionOptions;
import io.gallero.tiffwriter.model.TIFFWriterParameters;
import io.gallero.tiffwriter.model.TIFFWriterUserDefinedField;
import io.gallero.tiffwriter.model.TIFFWriterUserDefinedFieldType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFImageReadParam;
import javax.imageio.plugins.tiff.TIFFTag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Bitmap, Color and compress calls on the JVM, so every
 * android.graphics call below runs without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class TIFFWriterTest {
    /**
     * The folder is recreated for each test method, and newFile fails on a name already used in
     * that test. So twoImages, with its fixed names, can run only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final NativeTIFFWriter nativeWriter = new NativeTIFFWriter();
    private final TIFFWriter writer = new TIFFWriter();
    /**
     * Default parameters, named for the colour output they give: pages written with them keep
     * their exact red and blue pixels.
     */
    private final TIFFWriterParameters colour = TIFFWriterParameters.defaultParameters();

    // A bitmap whose left half is one colour and right half another.
    private static Bitmap bitmap(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The split is at width / 2 with integer division. For width 4, columns 0 and 1
                // take left and 2 and 3 take right; for width 10, columns 0 to 4 are left.
                bitmap.setPixel(x, y, x < width / 2 ? left : right);
            }
        }
        return bitmap;
    }

    private File image(String name, Bitmap bitmap) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any name not ending in .png is written as JPEG at quality 100. JPEG is lossy, so
            // only the PNG page's colours are asserted exactly anywhere in these tests.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private List<File> twoImages() throws Exception {
        // The 4x3 red/blue PNG and the 16x8 white JPEG are the sizes assertTwoColourPages expects,
        // in this order.
        return Arrays.asList(image("a.png", bitmap(4, 3, Color.RED, Color.BLUE)), image("b.jpg", bitmap(16, 8, Color.WHITE, Color.WHITE)));
    }

    private static TIFFWriterParameters parameters(int binarizeFilter, int dpi, TIFFWriterCompressionOptions compression,
                                                   TIFFWriterUserDefinedField... fields) {
        // The varargs are copied into an ArrayList; with no fields given, the parameters get an
        // empty list.
        return new TIFFWriterParameters(binarizeFilter, dpi, compression, new ArrayList<>(Arrays.asList(fields)));
    }

    private static ImageReader reader(byte[] tiff) throws Exception {
        // Takes the first registered TIFF reader (the JDK ships one in javax.imageio); next()
        // throws if none is registered.
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff)));
        return reader;
    }

    private static BufferedImage[] pages(byte[] tiff) throws Exception {
        ImageReader reader = reader(tiff);
        // Passing true makes the reader scan the whole stream to count pages, rather than
        // reporting -1 when it cannot tell cheaply.
        BufferedImage[] pages = new BufferedImage[reader.getNumImages(true)];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = reader.read(i);
        }
        return pages;
    }

    private static BufferedImage[] pages(File tiff) throws Exception {
        return pages(Files.readAllBytes(tiff.toPath()));
    }

    // The first page's tags.
    private static TIFFDirectory directory(File tiff) throws Exception {
        // Reads only image 0's metadata, so tag checks through this helper cover the first page
        // alone.
        return TIFFDirectory.createFromMetadata(reader(Files.readAllBytes(tiff.toPath())).getImageMetadata(0));
    }

    private static void assertTwoColourPages(BufferedImage[] pages) {
        assertEquals(2, pages.length);
        assertEquals(4, pages[0].getWidth());
        assertEquals(3, pages[0].getHeight());
        // Row 1, columns 0 and 3, lie in the left and right halves. Android's Color.RED is the
        // opaque ARGB int that getRGB returns, so the ints compare directly.
        assertEquals(Color.RED, pages[0].getRGB(0, 1));
        assertEquals(Color.BLUE, pages[0].getRGB(3, 1));
        assertEquals(16, pages[1].getWidth());
        assertEquals(8, pages[1].getHeight());
    }

    @Test
    public void nativeWriterWritesBitmapsToFileAndBytes() throws Exception {
        Bitmap[] bitmaps = {bitmap(4, 3, Color.RED, Color.BLUE), bitmap(16, 8, Color.WHITE, Color.WHITE)};
        File target = folder.newFile("out.tif");
        // The File overload reports success as a boolean, while the overload without a target
        // returns the TIFF as bytes. The bytes are decoded by pages(byte[]).
        assertTrue(nativeWriter.writeTIFFFromImages(bitmaps, target, colour));
        assertTwoColourPages(pages(target));
        assertTwoColourPages(pages(nativeWriter.writeTIFFFromImages(bitmaps, colour)));
    }

    @Test
    public void nativeWriterWritesFilesToFileAndBytes() throws Exception {
        List<File> images = twoImages();
        File target = folder.newFile("out.tif");
        assertTrue(nativeWriter.writeTIFFFromFiles(images, target, colour));
        assertTwoColourPages(pages(target));
        assertTwoColourPages(pages(nativeWriter.writeTIFFFromFiles(images, colour)));
    }

    @Test
    public void tiffWriterWritesBitmapsAndFiles() throws Exception {
        File target = folder.newFile("out.tif");
        // The second bitmap is filled with 0, fully transparent black, which is harmless because
        // only its size is checked.
        assertTrue(writer.writeTIFFFromImages(new Bitmap[]{bitmap(4, 3, Color.RED, Color.BLUE), bitmap(16, 8, 0, 0)}, target, colour));
        assertTwoColourPages(pages(target));
        // The same target is written a second time, so the read that follows shows the file output
        // replaced the bitmap output.
        assertTrue(writer.writeTIFFFromFiles(twoImages(), target, colour));
        assertTwoColourPages(pages(target));
    }

    @Test
    public void deprecatedWritersUseTheirPresets() throws Exception {
        Bitmap page = bitmap(4, 3, Color.RED, Color.BLUE);
        File file = image("page.png", page);
        File colourTarget = folder.newFile("colour.tif");
        File binaryTarget = folder.newFile("binary.tif");
        // Four colour and four binarized calls share two targets. Each call overwrites the last,
        // so the tag checks below see the last write to each file.
        boolean[] results = {
                writer.writeSinglePageTIFFFromBitmap(page, colourTarget),
                writer.writeSinglePageTIFFFromFile(file, colourTarget),
                writer.writeMultiPageTIFFFromBitmapList(List.of(page), colourTarget),
                writer.writeMultiPageTIFFFromFileList(List.of(file), colourTarget),
                writer.writeBinarizedSinglePageTIFFFromBitmap(page, binaryTarget),
                writer.writeBinarizedSinglePageTIFFFromFile(file, binaryTarget),
                writer.writeBinarizedMultiPageTIFFFromBitmapList(List.of(page), binaryTarget),
                writer.writeBinarizedMultiPageTIFFFromFileList(List.of(file), binaryTarget),
        };
        assertArrayEquals(new boolean[]{true, true, true, true, true, true, true, true}, results);
        // The colour preset must produce LZW compression with the red left half intact. The
        // binarized preset must produce CCITT T.6 at 1 bit per sample.
        assertEquals(BaselineTIFFTagSet.COMPRESSION_LZW, directory(colourTarget).getTIFFField(BaselineTIFFTagSet.TAG_COMPRESSION).getAsInt(0));
        assertEquals(Color.RED, pages(colourTarget)[0].getRGB(0, 0));
        assertEquals(BaselineTIFFTagSet.COMPRESSION_CCITT_T_6, directory(binaryTarget).getTIFFField(BaselineTIFFTagSet.TAG_COMPRESSION).getAsInt(0));
        assertEquals(1, directory(binaryTarget).getTIFFField(BaselineTIFFTagSet.TAG_BITS_PER_SAMPLE).getAsInt(0));
    }

    @Test
    public void binarizeFilterIsALuminanceThreshold() throws Exception {
        File target = folder.newFile("out.tif");
        // With threshold 128, grey 127 falls just below and must turn black, while grey 128 sits
        // exactly at the threshold and must turn white.
        int below = Color.rgb(127, 127, 127), at = Color.rgb(128, 128, 128);
        assertTrue(nativeWriter.writeTIFFFromImages(new Bitmap[]{bitmap(10, 2, below, at), bitmap(10, 2, Color.MAGENTA, Color.GREEN)},
                target, parameters(128, 300, TIFFWriterCompressionOptions.COMPRESSION_NONE)));
        BufferedImage[] pages = pages(target);
        assertEquals(Color.BLACK, pages[0].getRGB(0, 0));
        assertEquals(Color.WHITE, pages[0].getRGB(9, 1));
        // Magenta's luminance is 105 (its mean 170), green's 150 (its mean 85).
        assertEquals(Color.BLACK, pages[1].getRGB(0, 0));
        assertEquals(Color.WHITE, pages[1].getRGB(9, 1));
    }

    @Test
    public void everyCompressionOptionIsWrittenAsItsTag() throws Exception {
        File target = folder.newFile("out.tif");
        for (TIFFWriterCompressionOptions option : TIFFWriterCompressionOptions.values()) {
            // The option name labels a failure. The one target file is rewritten on each pass, so
            // each check reads that option's own output.
            assertTrue(option.name(), nativeWriter.writeTIFFFromImages(new Bitmap[]{bitmap(20, 5, Color.BLACK, Color.WHITE)}, target,
                    parameters(128, 300, option)));
            // The enum's id must equal the value stored in the Compression tag.
            assertEquals(option.name(), option.id, directory(target).getTIFFField(BaselineTIFFTagSet.TAG_COMPRESSION).getAsInt(0));
        }
    }

    @Test
    public void dpiAndUserDefinedFieldsAreWritten() throws Exception {
        File target = folder.newFile("out.tif");
        Bitmap page = bitmap(4, 3, Color.RED, Color.BLUE);
        // There is no binarization, the dpi is 72, and there are four custom tags. The last is a
        // String-typed field whose string is null but whose integer and double are set, and it is
        // expected to be omitted.
        assertTrue(nativeWriter.writeTIFFFromImages(new Bitmap[]{page, page}, target, parameters(0, 72,
                TIFFWriterCompressionOptions.COMPRESSION_LZW,
                new TIFFWriterUserDefinedField("Count", 65000, TIFFWriterUserDefinedFieldType.NumericInteger, -7, null, null),
                new TIFFWriterUserDefinedField("Scale", 65001, TIFFWriterUserDefinedFieldType.NumericDouble, null, 2.5, null),
                new TIFFWriterUserDefinedField("Label", 65002, TIFFWriterUserDefinedFieldType.String, null, null, "scan"),
                new TIFFWriterUserDefinedField("Empty", 65003, TIFFWriterUserDefinedFieldType.String, 1, 1.0, null))));
        // Tags unknown to the reader are kept only by a read that asks for them.
        ImageReader reader = reader(Files.readAllBytes(target.toPath()));
        TIFFImageReadParam param = new TIFFImageReadParam();
        param.setReadUnknownTags(true);
        for (int i = 0; i < 2; i++) {  // every page holds the fields
            // The read with param comes before getImageMetadata, so the metadata fetched next
            // keeps the custom tags numbered 65000 to 65003.
            reader.read(i, param);
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(i));
            // Resolution is stored as a rational, read back here as the double 72 with zero
            // tolerance.
            assertEquals(72, directory.getTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION).getAsDouble(0), 0);
            assertEquals(72, directory.getTIFFField(BaselineTIFFTagSet.TAG_Y_RESOLUTION).getAsDouble(0), 0);
            assertEquals(BaselineTIFFTagSet.RESOLUTION_UNIT_INCH, directory.getTIFFField(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT).getAsInt(0));
            TIFFField count = directory.getTIFFField(65000);
            // The negative integer -7 is expected as a signed 32-bit SLONG, not an unsigned type.
            assertEquals(TIFFTag.TIFF_SLONG, count.getType());
            assertEquals(-7, count.getAsInt(0));
            assertEquals(2.5, directory.getTIFFField(65001).getAsDouble(0), 0);
            assertEquals("scan", directory.getTIFFField(65002).getAsString(0));
            // The "Empty" field's integer and double are ignored because its type is String and
            // its string is null, so no tag is written.
            assertNull(directory.getTIFFField(65003));
        }
    }

    @Test
    public void failedWritesReturnFalseOrNull() throws Exception {
        File target = folder.newFile("out.tif");
        // newFile leaves broken.png empty, so it has no decodable image despite its extension.
        File unreadable = folder.newFile("broken.png");
        Bitmap[] page = {bitmap(4, 3, Color.RED, Color.BLUE)};
        // An empty page array fails, a directory as target fails, and CCITT compression with
        // binarize filter 0 fails. File writes report failure with false and byte writes with
        // null.
        assertFalse(nativeWriter.writeTIFFFromImages(new Bitmap[0], target, colour));
        assertNull(nativeWriter.writeTIFFFromFiles(List.of(), colour));
        assertFalse(writer.writeTIFFFromFiles(List.of(unreadable), target, colour));
        assertNull(nativeWriter.writeTIFFFromFiles(List.of(unreadable), colour));
        assertFalse(nativeWriter.writeTIFFFromImages(page, folder.getRoot(), colour));
        assertFalse(nativeWriter.writeTIFFFromImages(page, target, parameters(0, 300, TIFFWriterCompressionOptions.COMPRESSION_CCITTFAX4)));
        assertNull(nativeWriter.writeTIFFFromImages(page, parameters(0, 300, TIFFWriterCompressionOptions.COMPRESSION_CCITT_T6)));
    }

    @Test
    public void getByCodeResolvesAliasesToTheFirstEntryAndFallsBack() {
        // Codes 3 and 4 each resolve to the first constant carrying that code. The unmatched codes
        // 7 and 9 come back as COMPRESSION_NONE and NumericInteger, the fallbacks.
        assertEquals(TIFFWriterCompressionOptions.COMPRESSION_CCITTFAX3, TIFFWriterCompressionOptions.getByCode(3));
        assertEquals(TIFFWriterCompressionOptions.COMPRESSION_CCITTFAX4, TIFFWriterCompressionOptions.getByCode(4));
        assertEquals(TIFFWriterCompressionOptions.COMPRESSION_NONE, TIFFWriterCompressionOptions.getByCode(7));
        assertEquals(TIFFWriterUserDefinedFieldType.String, TIFFWriterUserDefinedFieldType.getByCode(2));
        assertEquals(TIFFWriterUserDefinedFieldType.NumericInteger, TIFFWriterUserDefinedFieldType.getByCode(9));
    }
}
