package com.pririto.noiseremover.export;

import java.util.Locale;

/**
 * Pure GIF-advanced-option math: sanitising sliders into a valid encoder
 * config, bitrate-style size estimates (frame count × LZW bytes/frame ×
 * canvas) and the effective-fps snapping caused by the GIF delay being an
 * integer number of centiseconds. No Android dependencies.
 */
public final class GifOptions {

    private static final int MIN_FPS = 1;
    private static final int MAX_FPS = 50;
    public static final int DEFAULT_FPS = 8;
    private static final int MAX_LOOPS = 65535; // Netscape loop-count field
    public static final int MAX_FRAMES = 400;
    public static final int DEFAULT_H = 360;
    public static final int MAX_H = 480;
    public static final long LEGACY_CAP_MS = 30_000L;
    private static final long MIN_DURATION_MS = 100L;

    private static final int FILE_OVERHEAD_BYTES = 33; // header+lsd+loop extension+trailer
    private static final int FRAME_OVERHEAD_BYTES = 20; // gce+image descriptor+lzw framing
    private static final int PALETTE_BYTES = 768; // per-frame 256-entry color table
    private static final double BYTES_PER_PIXEL = 0.55; // LZW-typical for noisy screen content

    private GifOptions() {}

    /** A fully clamped, encodable configuration. */
    public static final class Result {
        public final int width;
        public final int height;
        public final int fps;
        public final int delayCs;
        public final long durationMs;
        public final int loopCount;
        public final boolean dither;
        /** Frames the encoder will actually write (ceil(ms / (delayCs * 10)), at least 1). */
        private final int frames;

        Result(int width, int height, int fps, int delayCs, long durationMs,
               int loopCount, boolean dither) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.delayCs = delayCs;
            this.durationMs = durationMs;
            this.loopCount = loopCount;
            this.dither = dither;
            this.frames = framesFor(durationMs, delayCs);
        }

        public int frameCount() {
            return frames;
        }

        /**
         * Best-effort final GIF size (uncompressed payload × ~0.55 bytes/px
         * for LZW-on-screen-content, + per-frame palette and block overheads;
         * 1.5× frame bytes when dithering).
         */
        public long estimateBytes() {
            // Example: 640×360 gives 126720 + 768 + 20 = 127508 bytes per frame, or 191262 with
            // dither.
            long perFrame = Math.round((double) width * height * BYTES_PER_PIXEL)
                    + PALETTE_BYTES + FRAME_OVERHEAD_BYTES;
            long frameBytes = dither ? perFrame * 3L / 2L : perFrame;
            return frameBytes * frames + FILE_OVERHEAD_BYTES;
        }

        /** The honest effective fps after GIF delay quantisation, e.g. "12.5". */
        public String effectiveFpsLabel() {
            return labelForDelay(delayCs);
        }
    }

    /**
     * Clamp a slider-derived request into a guaranteed-encodable config.
     * The duration is clamped to {@code capMs}.
     *
     * @param durationMs  <0 = the full cap, 0 = legacy default length, >0 = explicit
     * @param loops       0 = infinite, 1 = play once, N = N plays
     * @param dither      non-zero = ordered dither on
     */
    public static Result sanitize(int reqW, int reqH, int reqFps, long durationMs,
                                  int loops, int dither,
                                  int srcW, int srcH, long capMs) {
        int[] wh = canvasFor(reqW, reqH, srcW, srcH);
        if (capMs <= 0) capMs = LEGACY_CAP_MS;
        // A request of 0 means the 30 s legacy length, which the next line still clamps to capMs.
        long ms = durationMs < 0 ? capMs : (durationMs == 0 ? LEGACY_CAP_MS : durationMs);
        // The 100 ms floor wins over the cap, so a capMs below 100 still yields 100 ms.
        ms = Math.max(MIN_DURATION_MS, Math.min(ms, capMs));

        int fps = reqFps > 0 ? reqFps : DEFAULT_FPS;
        fps = Math.max(MIN_FPS, Math.min(fps, MAX_FPS));
        // bound the encode budget: cap frame count, raising delay (lowering fps)
        int delayCs = delayCsFor(fps);
        // Example: 30 s at 50 fps is 1500 frames. Stepping down stops at 13 fps (8 cs, 375
        // frames), because 14 fps (7 cs) still gives 429. The loop ends at 1 fps, so spans over
        // 400 s keep more than MAX_FRAMES.
        while (framesFor(ms, delayCs) > MAX_FRAMES && fps > MIN_FPS) {
            fps--;
            delayCs = delayCsFor(fps);
        }

        int loopCount;
        if (loops <= 0) loopCount = GifEncoder.LOOP_FOREVER;
        else loopCount = Math.min(loops, MAX_LOOPS);

        return new Result(wh[0], wh[1], fps, delayCs, ms, loopCount, dither != 0);
    }

    /** Centiseconds per frame for a requested fps (GIF's integer delay unit). */
    public static int delayCsFor(int fps) {
        // This must match the GifEncoder constructor so that frameCount() equals the frames
        // written; e.g. 8 fps rounds 12.5 up to 13 cs, labelled "7.7".
        return Math.max(2, Math.round(100f / Math.max(1, fps)));
    }

    private static String labelForDelay(int delayCs) {
        return String.format(Locale.ROOT, "%.1f", 100.0 / Math.max(2, delayCs));
    }

    /** Frame count the encoder loop produces for a span (ceil, always ≥ 1). */
    private static int framesFor(long durationMs, int delayCs) {
        long spanMs = Math.max(2, delayCs) * 10L;
        // Ceiling division, e.g. 1000 ms at 13 cs (130 ms per frame) gives 8 frames.
        return (int) Math.max(1, (durationMs + spanMs - 1) / spanMs);
    }

    /**
     * Canvas width×height, both even, height ≤ min(source height, {@code MAX_H}),
     * width derived from the SOURCE aspect ratio (16:9 only when the source
     * size is unknown) and, if it would exceed the requested {@code reqW}
     * cap, capped and re-derived so the aspect is preserved.
     */
    public static int[] canvasFor(int reqW, int reqH, int srcW, int srcH) {
        int sw = srcW > 0 ? srcW : 16;
        int sh = srcH > 0 ? srcH : 9;
        // Example: a 1920×1080 source with no requests gives h = 360 and w = 640; a reqW of 320
        // then yields 320×180.
        int h = even(Math.min(reqH > 0 ? reqH : DEFAULT_H, Math.min(sh, MAX_H)));
        int w = even((int) Math.round(h * (double) sw / (double) sh));
        if (reqW > 0 && w > reqW) {
            w = even(reqW);
            h = even((int) Math.round(w * (double) sh / (double) sw));
        }
        return new int[]{w, h};
    }

    private static int even(int v) {
        // Rounds down to even with a floor of 2, e.g. 361 becomes 360 and 1 becomes 2.
        return Math.max(2, (v / 2) * 2);
    }

    /** "12.4 MB" / "840 KB" / "310 B" — base-1024, one decimal where useful. */
    public static String formatSize(long bytes) {
        bytes = Math.max(0L, bytes);
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        // Rounded to whole KB, e.g. 860160 bytes gives "840 KB"; negative input prints "0 B".
        if (kb < 1024) return String.format(Locale.ROOT, "%.0f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(Locale.ROOT, "%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format(Locale.ROOT, "%.1f GB", gb);
    }

    /** Effective fps for a requested fps (same snapping the encoder applies). */
    public static String effectiveFpsLabel(int requestedFps) {
        return labelForDelay(delayCsFor(requestedFps));
    }
}
