/*
 * Holds a sharpen strength and a vignette strength, each clamped to [0, 1] with NaN turned into 0,
 * and builds a PostFxShaderProgram from them. isNoOp reports true when both are 0.
 */
package com.pririto.noiseremover.effect;

import android.content.Context;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

/**
 * Inexpensive GPU post-treatments: an unsharp-mask sharpen over ~1px and a corner
 * vignette. Each is off when its parameter is 0.
 */
public final class PostFxEffect implements GlEffect {

    private final float sharpen;
    private final float vignette;

    public PostFxEffect(float sharpen, float vignette) {
        this.sharpen = clamp(sharpen);
        this.vignette = clamp(vignette);
    }

    private static float clamp(float v) {
        // Math.max and Math.min return NaN for a NaN input, so NaN is handled first.
        if (Float.isNaN(v)) return 0f;
        return Math.max(0f, Math.min(1f, v));
    }

    @Override
    public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr)
            throws VideoFrameProcessingException {
        return new PostFxShaderProgram(useHdr, sharpen, vignette);
    }

    @Override
    public boolean isNoOp(int inputWidth, int inputHeight) {
        return sharpen <= 0f && vignette <= 0f;
    }
}
