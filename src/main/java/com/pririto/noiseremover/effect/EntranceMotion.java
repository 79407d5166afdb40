package com.pririto.noiseremover.effect;

import android.graphics.Matrix;

import androidx.media3.effect.MatrixTransformation;

/**
 * Entrance motion for a clip's opening moments. Three styles:
 * "zoom"   ({@code ZOOM_FROM}→1.0 ease-out),
 * "slide"  (edge → resting ease-out), "whip" (over-shoot settle).
 *
 * <p>The motion is a pure function of fraction ({@link #scaleAt}/{@link #shiftAt}).
 */
public final class EntranceMotion implements MatrixTransformation {

    public static final long DEFAULT_MS = 420L;

    public static final float ZOOM_FROM = 1.30f;

    private final String kind;
    private final long durationUs;
    /**
     * Long.MIN_VALUE means no frame seen yet. The first frame seen becomes time zero, so an
     * instance follows one pass through its clip.
     */
    private long baseUs = Long.MIN_VALUE;

    public EntranceMotion(String style, long durationMs) {
        this.kind = style == null ? "" : style;
        // At least 1 ms, so progress never divides by zero.
        this.durationUs = Math.max(1L, durationMs) * 1000L;
    }

    /** Whether this style is one of the motions handled here. */
    public static boolean handles(String style) {
        return "zoom".equals(style) || "slide".equals(style) || "whip".equals(style);
    }

    /**
     * Scale factor for {@code kind} at progress {@code t}∈[0,1]: held at 1.0
     * (no zoom) for slide/whip, eased ZOOM_FROM→1.0 for zoom. Out-of-range clamps.
     */
    public static float scaleAt(String kind, float t) {
        t = t < 0f ? 0f : (t > 1f ? 1f : t);
        // Example: t=0.5 eases to 0.875, giving 1.30 − 0.30×0.875 ≈ 1.04.
        return "zoom".equals(kind) ? ZOOM_FROM + (1f - ZOOM_FROM) * easeOutCubic(t) : 1f;
    }

    /**
     * Horizontal shift for {@code kind} at progress {@code t}∈[0,1], in
     * normalised device coordinates: +2 settling to 0 for {@code slide},
     * -2 with an overshoot settle for {@code whip}, else 0.
     */
    public static float shiftAt(String kind, float t) {
        t = t < 0f ? 0f : (t > 1f ? 1f : t);
        if ("slide".equals(kind)) return 2f * (1f - easeOutCubic(t));
        // easeOutBack passes 1 before settling (about 1.047 at t=0.8), so the whip briefly crosses
        // to about +0.09 before resting at 0.
        if ("whip".equals(kind)) return -2f * (1f - easeOutBack(t));
        return 0f;
    }

    @Override
    public Matrix getMatrix(long presentationTimeUs) {
        if (baseUs == Long.MIN_VALUE) baseUs = presentationTimeUs;
        float t = (presentationTimeUs - baseUs) / (float) durationUs;
        Matrix m = new Matrix();
        float s = scaleAt(kind, t);
        m.setScale(s, s);
        float shift = shiftAt(kind, t);
        // Translating after scaling keeps the shift in frame units, so 2 is one full frame width
        // whatever the zoom.
        if (shift != 0f) m.postTranslate(shift, 0f);
        return m;
    }

    // f(0)=0, f(1)=1. Ease-out cubic.
    public static float easeOutCubic(float t) { float u = 1f - t; return 1f - u * u * u; }

    // Ease-out with a small over-shoot. f(0)=0, f(1)=1. (Back easing-out, c1=1.70158)
    public static float easeOutBack(float t) {
        final float c1 = 1.70158f, c3 = 2.70158f;
        float u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }
}
