/*
 * Uses Robolectric's native graphics mode so that bitmaps hold real pixels. The first test reads
 * the shipped LUT catalogue, grades a blue 8x8 frame with sepia and checks the colour shift. The
 * second renders a karaoke caption band while the second word is spoken, counting yellow pixels
 * against white ones. It then checks that the band is transparent after the cue has ended.
 */
package com.pririto.noiseremover.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pririto.noiseremover.Projects;
import com.pririto.noiseremover.captions.WordTimings;
import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LookTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void gradesAFrameWithAShippedLut() {
        List<LutEffects.Look> looks = LutEffects.catalog(ctx);
        // The first entry in the catalogue has an empty id.
        assertEquals("", looks.get(0).id);
        // 21 entries, counting that empty one.
        assertEquals(21, looks.size());
        assertTrue(LutEffects.exists(ctx, "sepia"));

        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 90, 200));
        // Strength 1f applies the look fully; the centre pixel is sampled.
        int graded = LutEffects.preview(ctx, frame, "sepia", 1f).getPixel(4, 4);
        // Sepia turns a blue pixel brown: red over blue.
        assertTrue(Integer.toHexString(graded), Color.red(graded) > Color.blue(graded));
        assertNotNull(LutEffects.forId(ctx, "sepia", 0.8f));
    }

    @Test public void paintsAnAnimatedCaptionWithTheSpokenWordHighlighted() {
        Project p = new Project();
        Lane subs = Projects.lane(p, "subtitle");
        // A cue starting at 1000 ms and lasting 1500 ms, so it ends at 2500.
        Clip cue = Projects.subtitle(subs, "one two three", 1000, 1500);
        // Word times use the same timeline milliseconds as the cue and fall inside its 1000 to
        // 2500 span.
        cue.words = WordTimings.encode(Arrays.asList(new WordTimings.Word("one", 1000, 1400),
                new WordTimings.Word("two", 1500, 1900), new WordTimings.Word("three", 2000, 2400)));
        SubtitleOverlay overlay = new SubtitleOverlay(ctx, subs.clips, 640, 360, 0, "boxed", "karaoke", null);

        overlay.getBitmap(0);                                    // anchors the clock at timeline 0
        // 1600000 is 1600 ms in microseconds, inside "two" (1500 to 1900), so that word should be
        // lit.
        Bitmap duringTwo = overlay.getBitmap(1_600_000);
        // The bitmap is only the caption band for a 360-pixel-high frame, not the whole frame.
        assertEquals(CaptionPainter.bandHeight(360), duringTwo.getHeight());
        int[] px = new int[duringTwo.getWidth() * duringTwo.getHeight()];
        duringTwo.getPixels(px, 0, duringTwo.getWidth(), 0, 0, duringTwo.getWidth(), duringTwo.getHeight());
        int lit = 0, white = 0;
        for (int c : px) {
            if (near(c, CaptionTheme.KARAOKE_YELLOW)) lit++;
            if (near(c, Color.WHITE)) white++;
        }
        // More than 20 yellow pixels shows that a word is drawn highlighted.
        assertTrue("highlighted word", lit > 20);
        // The unlit words "one" and "three" together should give more white pixels than the single
        // lit word gives yellow.
        assertTrue("the other words", white > lit);

        Bitmap after = overlay.getBitmap(3_000_000);             // past the cue: an empty band
        // The band's centre, x 320 of 640, must be fully transparent.
        assertEquals(0, Color.alpha(after.getPixel(320, after.getHeight() / 2)));
    }

    /**
     * Two colours count as near when red, green and blue each differ by less than 24 and the
     * pixel's alpha is above 200; this tolerates antialiased glyph edges.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
                && Math.abs(Color.blue(a) - Color.blue(b)) < 24 && Color.alpha(a) > 200;
    }
}
