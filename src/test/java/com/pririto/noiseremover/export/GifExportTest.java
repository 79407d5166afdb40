/*
 * Checks GifOptions.sanitize's default sizing and frame count, then encodes alternating red and
 * blue frames with GifEncoder and reads them back with the JDK's ImageIO GIF reader. A second test
 * reads the loop count stored in the NETSCAPE2.0 application extension.
 */
package com.pririto.noiseremover.export;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class GifExportTest {

    @Test public void encodesTheFramesTheOptionsAskFor() throws Exception {
        // A 1920x1080 source at the default height: 640x360, 1 s at 8 fps.
        GifOptions.Result o = GifOptions.sanitize(0, 0, 8, 1000, GifEncoder.LOOP_FOREVER, 0, 1920, 1080, 30_000);
        // At the default height of 360, a 16:9 source becomes 640 wide; 1000 ms at 8 fps gives 8
        // frames.
        assertEquals(640, o.width);
        assertEquals(360, o.height);
        assertEquals(8, o.frameCount());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GifEncoder enc = new GifEncoder(bytes, o.width, o.height, o.fps, o.loopCount, o.dither);
        int[] frame = new int[o.width * o.height];
        for (int i = 0; i < o.frameCount(); i++) {
            // Even frames are opaque red, odd frames opaque blue, so frames 0 and 1 can be told
            // apart.
            Arrays.fill(frame, i % 2 == 0 ? 0xFFFF0000 : 0xFF0000FF);
            enc.addFrame(frame);
        }
        enc.finish();

        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            assertEquals(o.frameCount(), reader.getNumImages(true));
            assertEquals(o.width, reader.getWidth(0));
            // Alpha is masked off to compare only RGB; a flat primary colour should come through
            // the palette unchanged.
            assertEquals(0xFF0000, reader.read(0).getRGB(10, 10) & 0xFFFFFF);
            assertEquals(0x0000FF, reader.read(1).getRGB(10, 10) & 0xFFFFFF);
        }
    }

    @Test public void aGifToPlayThreeTimesRepeatsTwiceAfterItsFirstPass() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 2x2 image at 8 fps with a loop count of 3 and no dithering.
        GifEncoder enc = new GifEncoder(bytes, 2, 2, 8, 3, false);
        enc.addFrame(new int[4]);
        enc.finish();
        byte[] b = bytes.toByteArray();
        // Skips the 11-byte identifier; then comes the sub-block size, the sub-block id, and a
        // 16-bit little-endian repeat count at at + 2 and at + 3.
        int at = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("NETSCAPE2.0") + 11;
        // Three plays store 2, because the stored count is the number of repeats after the first
        // pass.
        assertEquals(2, (b[at + 2] & 0xFF) | (b[at + 3] & 0xFF) << 8);
    }
}
