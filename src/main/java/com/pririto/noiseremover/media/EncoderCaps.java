/*
 * Enumerates the phone's H.264 and H.265 encoders once and caches each as a SizeLadder.Spec with
 * its VideoCapabilities. warmAsync fills the cache on a background thread; ladderAsync builds the
 * size ladder on a background thread, checking sizes against the cached capabilities, and posts
 * the result to the main thread. hasH265 reads the cache synchronously, so its first call may
 * enumerate codecs on the caller's thread.
 */
package com.pririto.noiseremover.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * What this phone's H.264 and H.265 encoders can do, read once from MediaCodecList and turned
 * into the export size ladder.
 */
public final class EncoderCaps {

    /** One encoder's spec with the capabilities that verify sizes against it. */
    private static final class Encoder {
        final SizeLadder.Spec spec;
        final MediaCodecInfo.VideoCapabilities caps;

        Encoder(SizeLadder.Spec spec, MediaCodecInfo.VideoCapabilities caps) {
            this.spec = spec;
            this.caps = caps;
        }
    }

    /**
     * Volatile for double-checked locking in encoders(): a reader without the lock sees either
     * null or the fully built list.
     */
    private static volatile List<Encoder> encoders;

    private EncoderCaps() {
    }

    /** Reads the encoder list off the main thread, so the export sheet finds it ready. */
    public static void warmAsync() {
        Thread t = new Thread(EncoderCaps::encoders, "encoder-caps");
        t.setDaemon(true);
        t.start();
    }

    public static boolean hasH265() {
        for (Encoder e : encoders()) if ("h265".equals(e.spec.codec)) return true;
        return false;
    }

    /** Builds the size ladder for a source of srcW x srcH off the main thread; delivers it on it. */
    public static void ladderAsync(int srcW, int srcH, boolean includeH265, Consumer<SizeLadder.Result> callback) {
        // Bound to the main looper so the callback runs on the UI thread whatever thread called
        // this.
        Handler main = new Handler(Looper.getMainLooper());
        Thread t = new Thread(() -> {
            List<Encoder> list = encoders();
            List<SizeLadder.Spec> specs = new ArrayList<>();
            for (Encoder e : list) specs.add(e.spec);
            // A size passes if any encoder of that codec, hardware or software, accepts it.
            SizeLadder.Probe probe = (codec, w, h) -> {
                for (Encoder e : list) {
                    if (e.spec.codec.equals(codec) && e.caps.isSizeSupported(w, h)) return true;
                }
                return false;
            };
            SizeLadder.Result r = SizeLadder.build(specs, probe, srcW, srcH, includeH265);
            main.post(() -> callback.accept(r));
        }, "encoder-ladder");
        t.setDaemon(true);
        t.start();
    }

    private static List<Encoder> encoders() {
        // Fast path without the lock; the second check under the lock lets concurrent first
        // callers build the list only once.
        List<Encoder> list = encoders;
        if (list != null) return list;
        synchronized (EncoderCaps.class) {
            if (encoders != null) return encoders;
            list = new ArrayList<>();
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    // MIME types compare case-insensitively; an encoder supporting both types adds
                    // two entries.
                    String codec = MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type) ? "h264"
                            : MediaFormat.MIMETYPE_VIDEO_HEVC.equalsIgnoreCase(type) ? "h265" : null;
                    if (codec == null) continue;
                    MediaCodecInfo.VideoCapabilities vc;
                    try {
                        vc = info.getCapabilitiesForType(type).getVideoCapabilities();
                    } catch (RuntimeException e) {
                        continue;
                    }
                    if (vc == null) continue;
                    Range<Integer> w = vc.getSupportedWidths(), h = vc.getSupportedHeights();
                    list.add(new Encoder(new SizeLadder.Spec(codec, w.getLower(), w.getUpper(),
                            h.getLower(), h.getUpper(), vc.getWidthAlignment(), vc.getHeightAlignment(),
                            isHardware(info), maxPixelsPerSecond(vc)), vc));
                }
            }
            encoders = list;
            return list;
        }
    }

    private static boolean isHardware(MediaCodecInfo info) {
        // API 29 and later report hardware acceleration directly; earlier, names with the
        // platform's software prefixes count as software and all others as hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isHardwareAccelerated();
        String n = info.getName().toLowerCase(java.util.Locale.ROOT);
        return !n.startsWith("omx.google.") && !n.startsWith("c2.android.");
    }

    /** The highest pixel rate among common sizes the encoder takes; 0 when none is known. */
    private static long maxPixelsPerSecond(MediaCodecInfo.VideoCapabilities vc) {
        // Only these four sizes are tried; 1920x1080 with a top rate of 60 fps gives 124,416,000
        // pixels per second.
        int[][] sizes = {{3840, 2160}, {1920, 1080}, {1280, 720}, {640, 360}};
        long best = 0;
        for (int[] s : sizes) {
            try {
                if (!vc.isSizeSupported(s[0], s[1])) continue;
                best = Math.max(best, (long) (vc.getSupportedFrameRatesFor(s[0], s[1]).getUpper() * s[0] * s[1]));
            } catch (RuntimeException ignored) {
            }
        }
        return best;
    }
}
