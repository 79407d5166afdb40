package com.pririto.noiseremover.effect;

import android.graphics.Bitmap;

import androidx.media3.common.OverlaySettings;
import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.StaticOverlaySettings;

/** A solid black or white plate whose alpha fades out at the start and, optionally, back in at the end. */
public final class FadeTransitionOverlay extends BitmapOverlay {

    private final long durationUs;
    private final long fadeUs;
    private final boolean inOnly;
    private final Bitmap solid;
    private long baseUs = Long.MIN_VALUE;     // first presentation time we see

    public FadeTransitionOverlay(long durationMs, long fadeMs, boolean white, boolean inOnly) {
        this.durationUs = durationMs * 1000L;
        this.fadeUs = Math.max(1, fadeMs * 1000L);
        this.inOnly = inOnly;
        solid = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        solid.eraseColor(white ? 0xFFFFFFFF : 0xFF000000);
    }

    // Fade-in + fade-out; fadeMs is the total of both.
    public FadeTransitionOverlay(long durationMs, long fadeMs, boolean white) {
        // Example: fadeMs 600 gives 300 ms of fade at each end.
        this(durationMs, fadeMs / 2L, white, false);
    }

    @Override
    public Bitmap getBitmap(long presentationTimeUs) {
        return solid;
    }

    @Override
    public OverlaySettings getOverlaySettings(long presentationTimeUs) {
        if (baseUs == Long.MIN_VALUE) baseUs = presentationTimeUs;
        long pos = presentationTimeUs - baseUs;
        float alpha;
        // The intro is tested first, so when the clip is shorter than two fades the intro wins.
        if (pos < fadeUs) {                                  // intro: opaque → clear
            alpha = 1f - (float) pos / fadeUs;
        } else if (inOnly) {                                 // no outro at all
            alpha = 0f;
        } else {
            long remaining = durationUs - pos;
            // Example: 3000 ms clip, 300 ms fade, pos 2850 ms. 150 ms remain, so alpha is 0.5.
            alpha = remaining < fadeUs ? 1f - (float) remaining / fadeUs : 0f;   // outro: clear → opaque
        }
        // Frames before the base or past the duration give alpha above 1, and the clamp holds them
        // opaque.
        alpha = Math.max(0f, Math.min(1f, alpha));
        // Scale the small plate up so it covers the whole frame.
        return new StaticOverlaySettings.Builder().setScale(1000f, 1000f).setAlphaScale(alpha).build();
    }
}
