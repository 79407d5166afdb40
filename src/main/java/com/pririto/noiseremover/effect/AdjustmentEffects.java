package com.pririto.noiseremover.effect;

import androidx.media3.common.Effect;
import androidx.media3.effect.Brightness;
import androidx.media3.effect.Contrast;
import androidx.media3.effect.HslAdjustment;
import androidx.media3.effect.RgbAdjustment;
import androidx.media3.effect.RgbMatrix;

import java.util.ArrayList;
import java.util.List;

/** A clip's {@link Adjustments} as media3 effects, in the order they apply. */
public final class AdjustmentEffects {

    private AdjustmentEffects() {}

    /** Empty for null or identity sliders. Sharpen and vignette come last, as one PostFxEffect. */
    public static List<Effect> forAdjust(Adjustments adjust) {
        List<Effect> list = new ArrayList<>();
        if (adjust == null || adjust.isIdentity()) return list;
        Adjustments a = adjust.clamped();
        if (a.brightness != 0f) list.add(new Brightness(a.brightness * 0.5f));
        if (a.contrast != 0f) list.add(new Contrast(a.contrast * 0.8f));
        if (a.saturation != 0f) list.add(new HslAdjustment.Builder().adjustSaturation(a.saturation * 100f).build());
        if (a.warmth != 0f) {
            // Warmer raises red and lowers blue; cooler the reverse.
            list.add(new RgbAdjustment.Builder()
                    .setRedScale(1f + 0.15f * a.warmth).setBlueScale(1f - 0.15f * a.warmth).build());
        }
        if (a.fade > 0f) list.add(lift(0.25f * a.fade));
        if (a.sharpen > 0f || a.vignette > 0f) list.add(new PostFxEffect(a.sharpen, a.vignette));
        return list;
    }

    /** Lifts the blacks towards grey by {@code k}: out = k + (1 - k) · in, per channel. */
    private static RgbMatrix lift(float k) {
        float s = 1f - k;
        // Column-major 4x4, applied to (r, g, b, 1): the last column adds k to each channel.
        float[] m = {s, 0, 0, 0, 0, s, 0, 0, 0, 0, s, 0, k, k, k, 1};
        return (presentationTimeUs, useHdr) -> m;
    }
}
