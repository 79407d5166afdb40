/* Stand-in for Google's Filament renderer (not served here): a renderer is not rebuilt. It keeps the
 * objects the app creates and lets ai/Model3DRenderer run without native code; it draws nothing. */
package com.google.android.filament;

public class IndirectLight {

    public static class Builder {
        public Builder irradiance(int bands, float[] sh) {
            if (sh.length < bands * bands * 3) throw new IllegalArgumentException("too few coefficients");
            return this;
        }

        public Builder intensity(float intensity) {
            return this;
        }

        public IndirectLight build(Engine engine) {
            return new IndirectLight();
        }
    }
}
