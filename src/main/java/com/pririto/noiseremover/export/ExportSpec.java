package com.pririto.noiseremover.export;

import com.pririto.noiseremover.media.SizeLadder;
import com.pririto.noiseremover.wav.WavCodec;

import java.util.Locale;

/**
 * The export specification edited by the video/audio/GIF panels, persisted through {@link Store}.
 * {@link #estimateBytes} gives an estimated output size: audio = bitrate·dur/8 (or raw PCM for WAV),
 * video = (video + audio bitrate)·dur/8 plus a container allowance, GIF via {@code GifOptions.estimateBytes}.
 */
public final class ExportSpec {

    /** Key/value persistence used by load/save. */
    public interface Store {
        String get(String key, String fallback);
        void put(String key, String value);
    }

    private static final String K_HAS_RUN = "exp_has_run";

    private static final String K_FORMAT = "exp_format";
    private static final String K_VID_H = "exp_vid_h";
    private static final String K_VID_FPS = "exp_vid_fps";
    private static final String K_VID_KBPS = "exp_vid_kbps";
    private static final String K_VID_CODEC = "exp_vid_codec";
    private static final String K_VID_AKBPS = "exp_vid_akbps";
    private static final String K_SUBS = "exp_subs";
    private static final String K_AUD_FMT = "exp_aud_fmt";
    private static final String K_AUD_KBPS = "exp_aud_kbps";
    private static final String K_AUD_CH = "exp_aud_ch";
    private static final String K_GIF_H = "exp_gif_h";
    private static final String K_GIF_FPS = "exp_gif_fps";
    private static final String K_GIF_SECS = "exp_gif_secs";
    private static final String K_GIF_LOOP = "exp_gif_loop";
    private static final String K_GIF_DITHER = "exp_gif_dither";

    /** Frame rate assumed when none is set. */
    private static final int DEFAULT_FPS = 30;

    /** Fixed allowance for MP4 container overhead in the video estimate. */
    private static final long MP4_CONTAINER_BYTES = 64 * 1024;

    // ---- Export format ----
    public String format = "video";          // video | audio | gif

    // ---- Video panel ----
    public int vidH = 0;                     // 0 = keep source height
    public int vidFps = 0;                   // 0 = source fps
    public int vidKbps = 0;                  // 0 = size-ladder default bitrate
    public String vidCodec = "h264";         // h264 | h265
    public int vidAudioKbps = 0;             // 0 = the AAC default
    public String subs = "both";             // embed | srt | both | none

    // ---- Audio-only panel ----
    public String audFmt = "m4a";            // wav | m4a
    public int audKbps = 192;
    public int audCh = 2;

    // ---- GIF panel ----
    public int gifH = GifOptions.DEFAULT_H;
    public int gifFps = GifOptions.DEFAULT_FPS;
    public int gifSecs = 30;
    public int gifLoop = 0;
    public int gifDither = 0;

    /** Whether an export has been run. */
    public boolean hasRun = false;

    public static ExportSpec load(Store s) {
        ExportSpec e = new ExportSpec();
        if (s == null) return e;
        e.format = oneOf(s.get(K_FORMAT, e.format), e.format, "video", "audio", "gif");
        // Each value below its minimum or unparsable keeps the default. A value is not clamped to
        // the minimum. vidH, vidFps and the kbps fields allow 0, which means auto or source.
        e.vidH = parseInt(s.get(K_VID_H, str(e.vidH)), e.vidH, 0);
        e.vidFps = parseInt(s.get(K_VID_FPS, str(e.vidFps)), e.vidFps, 0);
        e.vidKbps = parseInt(s.get(K_VID_KBPS, str(e.vidKbps)), e.vidKbps, 0);
        e.vidCodec = ExportRules.normalizeCodec(s.get(K_VID_CODEC, e.vidCodec));
        e.vidAudioKbps = parseInt(s.get(K_VID_AKBPS, str(e.vidAudioKbps)), e.vidAudioKbps, 0);
        e.subs = oneOf(s.get(K_SUBS, e.subs), e.subs, "embed", "srt", "both", "none");
        e.audFmt = oneOf(s.get(K_AUD_FMT, e.audFmt), e.audFmt, "wav", "m4a");
        e.audKbps = parseInt(s.get(K_AUD_KBPS, str(e.audKbps)), e.audKbps, 1);
        // A stored channel count that parses is still forced to 1 or 2.
        e.audCh = ExportRules.clampAudioCh(parseInt(s.get(K_AUD_CH, str(e.audCh)), e.audCh, 1));
        e.gifH = parseInt(s.get(K_GIF_H, str(e.gifH)), e.gifH, 1);
        e.gifFps = parseInt(s.get(K_GIF_FPS, str(e.gifFps)), e.gifFps, 1);
        // Minimum -1 so -1 survives, and estimateBytes passes it on as -1L. Anything below -1
        // falls back to 30.
        e.gifSecs = parseInt(s.get(K_GIF_SECS, str(e.gifSecs)), e.gifSecs, -1);
        e.gifLoop = parseInt(s.get(K_GIF_LOOP, str(e.gifLoop)), e.gifLoop, 0);
        e.gifDither = parseInt(s.get(K_GIF_DITHER, str(e.gifDither)), e.gifDither, 0);
        e.hasRun = parseBool(s.get(K_HAS_RUN, str(e.hasRun)), e.hasRun);
        return e;
    }

    public void save(Store s) {
        if (s == null) return;
        s.put(K_FORMAT, format);
        s.put(K_VID_H, str(vidH));
        s.put(K_VID_FPS, str(vidFps));
        s.put(K_VID_KBPS, str(vidKbps));
        s.put(K_VID_CODEC, vidCodec);
        s.put(K_VID_AKBPS, str(vidAudioKbps));
        s.put(K_SUBS, subs);
        s.put(K_AUD_FMT, audFmt);
        s.put(K_AUD_KBPS, str(audKbps));
        s.put(K_AUD_CH, str(audCh));
        s.put(K_GIF_H, str(gifH));
        s.put(K_GIF_FPS, str(gifFps));
        s.put(K_GIF_SECS, str(gifSecs));
        s.put(K_GIF_LOOP, str(gifLoop));
        s.put(K_GIF_DITHER, str(gifDither));
        s.put(K_HAS_RUN, str(hasRun));
    }

    /** EXPORT_KIND for the queue entry. */
    public String queueKind() {
        // An unknown format is treated as video.
        if ("gif".equals(format)) return "gif";
        // Every audFmt other than "wav" exports as m4a.
        if ("audio".equals(format)) return "wav".equals(audFmt) ? "wav" : "m4a";
        return "mp4";
    }

    /** Burn-in caption? ("embed"/"both") */
    public boolean burnSubs() {
        return "embed".equals(subs) || "both".equals(subs);
    }

    /** .srt sidecar beside the output? */
    public boolean srtSidecar() {
        return "srt".equals(subs) || "both".equals(subs);
    }

    /** Output WIDTH for a source of srcW×srcH at the chosen height: fit-scaled to the height,
     *  even-rounded. Keeps srcW when no height is chosen. */
    public int outWidth(int srcW, int srcH) {
        if (vidH <= 0) return srcW;
        // Odd heights round down, e.g. 721 gives 720. Never below 2.
        int h = even(vidH);
        // e.g. 1920×1080 at 720 gives 1280. Portrait 1080×1920 at 720 gives 405, evened to 404.
        if (srcW > 0 && srcH > 0) return even((int) Math.round((double) srcW * h / (double) srcH));
        return even(h * 16 / 9); // unknown source aspect — assume 16:9
    }

    /** Output HEIGHT: the chosen height, or the source's. */
    public int outHeight(int srcW, int srcH) {
        // With no chosen height, srcH is returned as is and not evened.
        return vidH > 0 ? even(vidH) : srcH;
    }

    /** Size-ladder default video bitrate for a frame shape, used whenever vidKbps is 0. */
    public static int autoVideoBitrate(int w, int h, int fps, boolean h265) {
        // Zero or negative sizes are raised to 2 so the ladder always sees a real frame. A missing
        // fps becomes 30.
        return ExportRules.clampVideoBitrate(SizeLadder.defaultBitrate(
                Math.max(2, w), Math.max(2, h), fps > 0 ? fps : DEFAULT_FPS, h265));
    }

    /** Estimated output size in bytes. */
    public long estimateBytes(int srcW, int srcH, long durationMs) {
        // Zero or negative duration estimates to 0 for every format.
        if (durationMs <= 0) return 0;
        if ("gif".equals(format)) {
            GifOptions.Result o = GifOptions.sanitize(0, gifH, gifFps,
                    gifSecs < 0 ? -1L : gifSecs * 1000L, gifLoop, gifDither, srcW, srcH, durationMs);
            return o.estimateBytes();
        }
        if ("audio".equals(format)) {
            int ch = ExportRules.clampAudioCh(audCh);
            // 16-bit PCM at 44.1 kHz = 88200 bytes/s per channel, plus the 44-byte WAV header
            if ("wav".equals(audFmt)) return WavCodec.HEADER_BYTES + (ch * 88200L * durationMs) / 1000L;
            // Widened to long before ×1000 and capped at Integer.MAX_VALUE so a huge kbps cannot
            // overflow when narrowed.
            int abps = ExportRules.clampAacBitrate((int) Math.min(Integer.MAX_VALUE, (long) audKbps * 1000L), ch);
            // bps·ms/8000 = bytes, e.g. 192,000 bps for 60 s gives 1,440,000. Multiplying first
            // keeps precision.
            return ((long) abps * durationMs) / 8000L;
        }
        // video: the output frame size, and either the custom bitrate (vidKbps > 0) or the
        // size-ladder default from autoVideoBitrate().
        int vw = outWidth(srcW, srcH);
        int vh = outHeight(srcW, srcH);
        int fps = vidFps > 0 ? vidFps : DEFAULT_FPS;
        int vbps = vidKbps > 0 ? clampBits((long) vidKbps * 1000L)
                : autoVideoBitrate(vw, vh, fps, "h265".equals(ExportRules.normalizeCodec(vidCodec)));
        // Stereo is assumed, so vidAudioKbps 0 estimates at 192 kbps.
        int abps = ExportRules.clampAacBitrate((int) Math.min(Integer.MAX_VALUE, (long) vidAudioKbps * 1000L), 2);
        // vbps + abps stays within int: at most 200,000,000 + 320,000.
        return ((long) (vbps + abps) * durationMs) / 8000L + MP4_CONTAINER_BYTES;
    }

    /** Human label for an estimate, in metric units (1 MB = 1 000 000 B). */
    public static String sizeLabel(long bytes) {
        final long mb = 1000L * 1000L;
        if (bytes < mb) return "< 1 MB";
        // Rounds to the nearest MB. A value of 999.5 MB or more rounds to 1000 and is shown in GB,
        // e.g. "≈ 1.0 GB".
        long m = Math.round(bytes / (double) mb);
        if (m < 1000) return String.format(Locale.ROOT, "≈ %d MB", m);
        return String.format(Locale.ROOT, "≈ %.1f GB", bytes / (double) (1000L * mb));
    }

    /** Pre-apply an output height (when >= 0) and export kind: gif/wav/m4a/audio/mp4/video set the
     *  format; unknown kinds leave the format untouched. */
    public void applyCast(int outHeight, String exportKind) {
        // -1 leaves vidH alone. 0 resets it to the source height.
        if (outHeight >= 0) vidH = outHeight;
        if (exportKind == null) return;
        if ("gif".equals(exportKind)) format = "gif";
        else if ("wav".equals(exportKind)) { format = "audio"; audFmt = "wav"; }
        else if ("m4a".equals(exportKind) || "audio".equals(exportKind)) { format = "audio"; audFmt = "m4a"; }
        else if ("mp4".equals(exportKind) || "video".equals(exportKind)) format = "video";
    }

    /** Clamp vidH/vidCodec to what the device supports: keeps the nearest supported height; H.265
     *  survives only when supported. */
    public void clampToSupported(int[] probedHeights, boolean hevcSupported) {
        // Normalised first so stored spellings like "HEVC" compare correctly.
        vidCodec = ExportRules.normalizeCodec(vidCodec);
        if (!hevcSupported) vidCodec = "h264";
        // vidH 0 (source height) is never changed.
        if (vidH > 0 && probedHeights != null && probedHeights.length > 0) {
            int best = vidH, bestD = Integer.MAX_VALUE;
            // Non-positive probes are skipped. On a tie the earlier probe wins. If every probe is
            // skipped, vidH stays unchanged.
            for (int h : probedHeights) if (h > 0 && Math.abs(h - vidH) < bestD) { bestD = Math.abs(h - vidH); best = h; }
            vidH = best;
        }
    }

    // ---- helpers ----
    /** Saturate a bits/s value to the int range before narrowing, then clamp it as a video bitrate. */
    private static int clampBits(long bits) {
        // Only reached with vidKbps > 0, so bits is at least 1000. Values below VIDEO_MIN are
        // raised to it by the clamp.
        if (bits < 1) bits = 1;
        return ExportRules.clampVideoBitrate((int) Math.min((long) Integer.MAX_VALUE, bits));
    }

    private static int even(int v) {
        // e.g. 721 gives 720. 1, 0 or negative values give 2.
        return Math.max(2, (v / 2) * 2);
    }

    private static int parseInt(String s, int fallback, int min) {
        if (s == null) return fallback;
        try {
            int v = Integer.parseInt(s.trim());
            return v >= min ? v : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** "true"/"1" → true, "false"/"0" → false, anything else → fallback. */
    private static boolean parseBool(String s, boolean fallback) {
        if (s == null) return fallback;
        String t = s.trim();
        if (t.equalsIgnoreCase("true") || t.equals("1")) return true;
        if (t.equalsIgnoreCase("false") || t.equals("0")) return false;
        return fallback;
    }

    private static String str(boolean b) { return b ? "true" : "false"; }

    /**
     * Input is trimmed before matching. An unlisted value, such as a different case, returns the
     * fallback.
     */
    private static String oneOf(String s, String fallback, String... allowed) {
        if (s == null) return fallback;
        s = s.trim();
        for (String a : allowed) if (a.equals(s)) return s;
        return fallback;
    }

    private static String str(int v) {
        return Integer.toString(v);
    }
}
