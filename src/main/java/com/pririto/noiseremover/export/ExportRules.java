/*
 * Static rules that turn requested export settings into values an encoder accepts. Bitrates and
 * frame rates are pinned to fixed ranges, a zero request maps to a default or to 0, codec names
 * fold to h264 or h265, and file names map to MIME types by extension. The methods keep no state
 * and share only the private clamp helper.
 */
package com.pririto.noiseremover.export;

import java.util.Locale;

public final class ExportRules {
    public static final int MIX_RATE = 44100;
    public static final int MIX_CH = 2;

    private static final int VIDEO_MIN = 100_000;
    private static final int VIDEO_MAX = 200_000_000;
    private static final int AAC_MIN = 32_000;
    private static final int AAC_MAX = 320_000;
    private static final int FPS_MAX = 240;
    private static final int STILL_FPS_DEFAULT = 30;
    private static final int STILL_FPS_MAX = 60;

    private ExportRules() {}

    public static int clampAacBitrate(int requestedBps, int channels) {
        // A zero request picks a default of 192 kbps for two or more channels, else 128 kbps,
        // while a negative request is raised to 32 kbps.
        if (requestedBps == 0) return channels >= 2 ? 192_000 : 128_000;
        return clamp(requestedBps, AAC_MIN, AAC_MAX);
    }

    public static int clampVideoBitrate(int requestedBps) {
        // Zero passes through as 0, which the callers treat as no cap; for example 50_000 becomes
        // 100_000.
        if (requestedBps == 0) return 0;
        return clamp(requestedBps, VIDEO_MIN, VIDEO_MAX);
    }

    public static int clampFps(int requestedFps, int srcFps) {
        if (requestedFps <= 0) return 0;
        // A result of 0 keeps the source rate, so asking 60 fps from a 30 fps source gives 0 and
        // asking 24 gives 24.
        if (srcFps > 0 && requestedFps >= srcFps) return 0;
        return clamp(requestedFps, 1, FPS_MAX);
    }

    public static int stillFrameRate(int requestedFps, int minFps) {
        // The request is used first, then minFps, then 30, and the result is capped at 60.
        int fps = requestedFps > 0 ? requestedFps : (minFps > 0 ? minFps : STILL_FPS_DEFAULT);
        return clamp(fps, 1, STILL_FPS_MAX);
    }

    public static int clampAudioCh(int channels) {
        // Any count other than 1, including 0, becomes stereo.
        return channels == 1 ? 1 : 2;
    }

    public static String normalizeCodec(String requested) {
        if (requested == null) return "h264";
        String c = requested.trim().toLowerCase(Locale.ROOT);
        return c.equals("h265") || c.equals("hevc") ? "h265" : "h264";
    }

    public static String mimeForName(String name, boolean folderIsVideo) {
        String fallback = folderIsVideo ? "video/mp4" : "audio/wav";
        if (name == null) return fallback;
        String clean = name.trim();
        // Only the part after the last slash or backslash is kept, so a dot in a folder name is
        // not read as the extension.
        int slash = Math.max(clean.lastIndexOf('/'), clean.lastIndexOf('\\'));
        if (slash >= 0) clean = clean.substring(slash + 1);
        int dot = clean.lastIndexOf('.');
        // A leading dot (".wav") or a trailing dot ("a.") gives no usable extension, so the
        // fallback is returned.
        if (dot <= 0 || dot == clean.length() - 1) return fallback;
        String ext = clean.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "mp4":
            case "m4v": return "video/mp4";
            case "gif": return "image/gif";
            case "m4a":
            case "aac":
            case "m4b": return "audio/mp4";
            case "wav": return "audio/wav";
            case "srt": return "application/x-subrip";
            default: return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        // With min <= max, a value below min gives min and a value above max gives max.
        return Math.max(min, Math.min(max, value));
    }
}
