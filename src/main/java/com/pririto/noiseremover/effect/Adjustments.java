package com.pririto.noiseremover.effect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A clip's colour sliders: brightness, contrast, saturation and warmth from -1 to 1, fade,
 * vignette and sharpen from 0 to 1. All zero is the identity.
 */
public final class Adjustments {

    private static final float EPS = 0.005f;

    public float brightness, contrast, saturation, warmth;
    public float fade, vignette, sharpen;

    public static Adjustments none() {
        return new Adjustments();
    }

    public Adjustments copy() {
        Adjustments a = new Adjustments();
        a.brightness = brightness;
        a.contrast = contrast;
        a.saturation = saturation;
        a.warmth = warmth;
        a.fade = fade;
        a.vignette = vignette;
        a.sharpen = sharpen;
        return a;
    }

    public boolean isIdentity() {
        return Math.abs(brightness) < EPS && Math.abs(contrast) < EPS && Math.abs(saturation) < EPS
                && Math.abs(warmth) < EPS && fade < EPS && vignette < EPS && sharpen < EPS;
    }

    /** A copy with every slider inside its range (NaN counts as 0). */
    public Adjustments clamped() {
        Adjustments a = new Adjustments();
        a.brightness = clamp(brightness, -1);
        a.contrast = clamp(contrast, -1);
        a.saturation = clamp(saturation, -1);
        a.warmth = clamp(warmth, -1);
        a.fade = clamp(fade, 0);
        a.vignette = clamp(vignette, 0);
        a.sharpen = clamp(sharpen, 0);
        return a;
    }

    private static float clamp(float v, float min) {
        return Float.isNaN(v) ? 0f : Math.max(min, Math.min(1f, v));
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Adjustments)) return false;
        Adjustments a = (Adjustments) o;
        return brightness == a.brightness && contrast == a.contrast && saturation == a.saturation
                && warmth == a.warmth && fade == a.fade && vignette == a.vignette && sharpen == a.sharpen;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new float[]{brightness, contrast, saturation, warmth, fade, vignette, sharpen});
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("brightness", (double) brightness).put("contrast", (double) contrast)
                .put("saturation", (double) saturation).put("warmth", (double) warmth)
                .put("fade", (double) fade).put("vignette", (double) vignette).put("sharpen", (double) sharpen);
    }

    public static Adjustments fromJson(JSONObject o) {
        Adjustments a = new Adjustments();
        a.brightness = (float) o.optDouble("brightness", 0);
        a.contrast = (float) o.optDouble("contrast", 0);
        a.saturation = (float) o.optDouble("saturation", 0);
        a.warmth = (float) o.optDouble("warmth", 0);
        a.fade = (float) o.optDouble("fade", 0);
        a.vignette = (float) o.optDouble("vignette", 0);
        a.sharpen = (float) o.optDouble("sharpen", 0);
        return a.clamped();
    }
}
