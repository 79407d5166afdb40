/*
 * Zooms each frame slowly in or out over durationMs, as a Media3 matrix transformation driven by
 * presentation time. The first presentation time it sees becomes time zero and is kept from then
 * on.
 */
package com.pririto.noiseremover.effect;

import android.graphics.Matrix;

import androidx.media3.effect.MatrixTransformation;

public final class KenBurns implements MatrixTransformation {

    private static final float ZOOM = 0.14f;          // ~14% total zoom over the segment

    private final long durationUs;
    private final boolean zoomOut;
    private long baseUs = Long.MIN_VALUE;

    public KenBurns(long durationMs, boolean zoomOut) {
        this.durationUs = Math.max(1, durationMs) * 1000L;
        this.zoomOut = zoomOut;
    }

    @Override
    public Matrix getMatrix(long presentationTimeUs) {
        if (baseUs == Long.MIN_VALUE) baseUs = presentationTimeUs;
        float t = (presentationTimeUs - baseUs) / (float) durationUs;          // progress
        t = Math.min(1f, Math.max(0f, t));
        // Smoothstep easing, so t=0.5 gives eased=0.5 and a scale of 1.07; zooming in runs from
        // 1.0 to 1.14, and zooming out runs from 1.14 to 1.0.
        float eased = t * t * (3f - 2f * t);                                   // smoothstep ease
        float scale = zoomOut ? (1f + ZOOM * (1f - eased)) : (1f + ZOOM * eased);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        return m;
    }
}
