package io.gallero.tiffwriter;

import io.gallero.tiffwriter.model.TIFFWriterParameters;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, a caller's part under Robolectric: writes the image files named by
 * -Dsources into one multi-page TIFF named by -Dtarget.
 * <pre>mvn -q test -Dtest=TIFFWriterExample -Dsources=a.png,b.jpg -Dtarget=out.tif</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class TIFFWriterExample {
    @Test
    public void writeSourcesIntoTarget() {
        List<File> sources = Arrays.stream(System.getProperty("sources").split(",")).map(File::new).collect(Collectors.toList());
        File target = new File(System.getProperty("target"));
        boolean written = new NativeTIFFWriter().writeTIFFFromFiles(sources, target, TIFFWriterParameters.defaultParameters());
        System.out.println((written ? "Written: " : "Not written: ") + target);
    }
}
