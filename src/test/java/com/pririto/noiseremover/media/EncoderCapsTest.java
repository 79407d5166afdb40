/*
 * Checks that EncoderCaps, with one hardware AVC encoder registered in Robolectric's codec list,
 * reports no H.265 encoder and builds a verified size ladder for 1920x1080. Every rung must use
 * h264, and the ceiling must not exceed the source size. The cached encoder list is cleared by
 * reflection before the codec is added, so the next query reads the list with the new encoder in
 * it. ladderAsync hands its result to a callback, so the test polls for it while running the main
 * looper.
 */
package com.pririto.noiseremover.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EncoderCapsTest {

    /**
     * Builds a profile and level pair by setting the public fields of a default-constructed
     * instance.
     */
    private static MediaCodecInfo.CodecProfileLevel level(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        pl.profile = profile;
        pl.level = level;
        return pl;
    }

    @Test public void laddersTheSizesTheEncoderTakes() throws Exception {
        // The encoder list is read once per process; earlier tests in this one read an empty list.
        java.lang.reflect.Field cache = EncoderCaps.class.getDeclaredField("encoders");
        cache.setAccessible(true);
        // The field is static, so the target object is null; the list is re-read lazily on the
        // next EncoderCaps call, after the codec below is added.
        cache.set(null, null);
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        // One encoder: AVC High profile at level 5.1, 1920x1080, taking surface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.avc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level(
                                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                                MediaCodecInfo.CodecProfileLevel.AVCLevel51)})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());

        // Only an AVC encoder is registered, so there is no H.265 one.
        assertFalse(EncoderCaps.hasH265());
        AtomicReference<SizeLadder.Result> got = new AtomicReference<>();
        EncoderCaps.ladderAsync(1920, 1080, false, got::set);
        // Up to 200 rounds of 10 ms, about two seconds. Each round idles the main looper, so any
        // callback posted there gets to run.
        for (int i = 0; i < 200 && got.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null if no result arrived in time, in which case the next line fails.
        SizeLadder.Result r = got.get();
        assertTrue(r.verified);
        assertFalse(r.entries.isEmpty());
        for (SizeLadder.Entry e : r.entries) assertEquals("h264", e.codec);
        assertTrue(r.ceilingW <= 1920 && r.ceilingH <= 1080);
    }
}
